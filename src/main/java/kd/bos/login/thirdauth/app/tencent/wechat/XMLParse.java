/*
 * Parses a WeCom callback string into a DOM and returns only the root element. Each call builds
 * and hardens a fresh factory. WXBizMsgCrypt.DecryptMsg turns any exception from here into
 * "invalid message xml".
 */
package kd.bos.login.thirdauth.app.tencent.wechat;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * 解析企业微信回调的 XML 报文。禁用 DTD 和外部实体，报文只取元素内容。
 */
public class XMLParse {

    /**
     * 返回报文的根元素，如 &lt;xml&gt;&lt;Encrypt&gt;...&lt;/Encrypt&gt;&lt;/xml&gt; 的 xml 元素。
     */
    public static Element getDocumentElement(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // This feature URI belongs to the Xerces parser bundled with the JDK. A parser that does
        // not recognise it makes setFeature throw ParserConfigurationException.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // A new builder is created per call because DocumentBuilder instances are not thread-safe.
        // Reading from a StringReader means the text is already decoded, so any encoding
        // declaration in the XML has no effect.
        return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }
}
