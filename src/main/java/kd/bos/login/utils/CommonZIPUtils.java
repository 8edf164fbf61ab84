/*
 * Extracts every entry of a zip archive under a canonical destination directory, overwriting
 * existing files, and can delete the archive afterwards.
 */
package kd.bos.login.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 插件包解压
 */
public class CommonZIPUtils {

    /**
     * 把 zip 解压到 destDir；条目路径跑出目标目录（如 ../）时拒绝解压
     *
     * @param deleteZip 解压完成后是否删除压缩包
     */
    public static void unzip(File zip, String destDir, boolean deleteZip) throws IOException {
        Path dest = new File(destDir).getCanonicalFile().toPath();
        Files.createDirectories(dest);
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry name is resolved against the canonical destination and normalized. An
                // entry like ../x then lands outside it and fails the prefix check, which stops
                // the whole extraction with an IOException; entries written before it remain.
                Path target = dest.resolve(entry.getName()).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("illegal zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Parent directories are created for each file entry because archives need not
                // list directory entries before their files.
                Files.createDirectories(target.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Deletion happens only after the try block has closed the zip file.
        if (deleteZip) {
            Files.deleteIfExists(zip.toPath());
        }
    }
}
