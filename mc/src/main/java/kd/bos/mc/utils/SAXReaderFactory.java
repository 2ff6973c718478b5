/*
 * Builds dom4j SAXReader instances that reject any XML document carrying a DOCTYPE declaration, so
 * no DTD or entity declarations are processed.
 */
package kd.bos.mc.utils;

import org.dom4j.io.SAXReader;

/**
 * 创建不解析外部实体的SAXReader
 */
public class SAXReaderFactory {

    private SAXReaderFactory() {
    }

    public static SAXReader getSAXReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
            // If the underlying parser does not support the feature, creation fails here instead
            // of returning a reader without the restriction.
            throw new IllegalStateException(e);
        }
        return reader;
    }
}
