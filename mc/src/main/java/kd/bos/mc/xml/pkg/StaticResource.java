/*
 * JAXB-bound static resource of a patch descriptor, giving its version and the kdpkg ids it uses;
 * the micro-service StaticResource subclasses it.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 静态资源，resource为逗号分隔的kdpkg id
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StaticResource {

    @XmlAttribute
    private String version;

    @XmlAttribute
    private String resource;

    public String getVersion() {
        return version;
    }

    public String getResource() {
        return resource;
    }
}
