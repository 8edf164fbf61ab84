/*
 * Produces a random captcha text and its image in one step at construction; both are then fixed
 * and exposed through getters. A single SecureRandom drives the characters, fonts, colors, angles,
 * offsets and noise lines.
 */
package kd.bos.login;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;

/**
 * 图形验证码：构造时生成随机文本并画成图片。
 * 文本取自去掉易混字符（0/O、1/I/l 等）的字母数字，校验方按忽略大小写比较。
 */
public class VerifyCode {

    /**
     * 55 characters, so each of the four positions has 55 equally likely choices, which gives
     * 9,150,625 possible texts.
     */
    private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";
    private static final int LENGTH = 4;
    private static final int WIDTH = 100;
    private static final int HEIGHT = 38;
    private static final String[] FONT_NAMES = {Font.SANS_SERIF, Font.SERIF, Font.MONOSPACED};

    private final SecureRandom random = new SecureRandom();
    private final String text;
    private final BufferedImage image;

    public VerifyCode() {
        StringBuilder sb = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        this.text = sb.toString();
        this.image = draw(text);
    }

    private BufferedImage draw(String code) {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(245, 245, 245));
            g.fillRect(0, 0, WIDTH, HEIGHT);
            // With four characters step is 100/5 = 20, so character i starts at 10 + 20i plus a
            // jitter of 0 to 3 pixels, e.g. 70 to 73 for the last one. The baseline y falls
            // between 28 and 31.
            int step = WIDTH / (code.length() + 1);
            for (int i = 0; i < code.length(); i++) {
                g.setFont(new Font(FONT_NAMES[random.nextInt(FONT_NAMES.length)], Font.BOLD, 24 + random.nextInt(5)));
                g.setColor(randomColor(20, 130));
                // The angle is between -20 and 20 degrees. Rotating back by the same angle about
                // the same point leaves the transform unchanged for the next character.
                double theta = (random.nextInt(41) - 20) * Math.PI / 180;
                int x = step / 2 + i * step + random.nextInt(4);
                int y = HEIGHT - 10 + random.nextInt(4);
                g.rotate(theta, x, y);
                g.drawString(String.valueOf(code.charAt(i)), x, y);
                g.rotate(-theta, x, y);
            }
            // 干扰线
            g.setStroke(new BasicStroke(1.5f));
            for (int i = 0; i < 4; i++) {
                g.setColor(randomColor(100, 200));
                g.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT));
            }
        } finally {
            // Releases the graphics context even if drawing throws.
            g.dispose();
        }
        return img;
    }

    private Color randomColor(int min, int max) {
        int range = max - min;
        // nextInt(range) excludes the upper bound, so randomColor(20, 130) yields channels from 20
        // to 129.
        return new Color(min + random.nextInt(range), min + random.nextInt(range), min + random.nextInt(range));
    }

    public BufferedImage getImage() {
        return image;
    }

    public String getText() {
        return text;
    }
}
