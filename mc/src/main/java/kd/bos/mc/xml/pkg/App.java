/*
 * JAXB-bound app entry of a patch descriptor, filled from XML attributes through direct field
 * access; it is also the base class of the micro-service app type.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 补丁应用，resource为逗号分隔的kdpkg id
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class App {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String version;

    /**
     * Kept as the raw attribute text; nothing here splits or checks it.
     */
    @XmlAttribute
    private String appIds;

    /**
     * Held as a string, unlike the boolean force on Product, so any attribute text is kept as
     * written.
     */
    @XmlAttribute
    private String force;

    @XmlAttribute
    private String resource;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getAppIds() {
        return appIds;
    }

    public String getForce() {
        return force;
    }

    public String getResource() {
        return resource;
    }
}
