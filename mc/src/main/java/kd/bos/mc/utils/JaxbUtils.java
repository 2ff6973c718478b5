/*
 * Converts between XML and JAXB-annotated objects, building a fresh JAXBContext for the class on
 * every call, and also offers a blank-string check.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.dom4j.Document;

/**
 * xml与java对象互转
 */
public class JaxbUtils {

    private JaxbUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T xml2Bean(String path, Class<T> clazz) throws JAXBException {
        // The cast is unchecked, so a root element mapped to another type fails only where the
        // caller uses the result.
        return (T) JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(new File(path));
    }

    @SuppressWarnings("unchecked")
    public static <T> T xml2Bean(Document document, Class<T> clazz) throws JAXBException {
        // Serialises the dom4j document back to text so that it is unmarshalled the same way as a
        // file.
        return (T) JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(new StringReader(document.asXML()));
    }

    public static String beanToXml(Object obj, Class<?> clazz) throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(clazz).createMarshaller();
        // Output is encoded as UTF-8 and indented.
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        StringWriter writer = new StringWriter();
        marshaller.marshal(obj, writer);
        return writer.toString();
    }

    public static boolean isNull(String value) {
        // Strings made only of whitespace also count as null.
        return value == null || value.trim().isEmpty();
    }
}
