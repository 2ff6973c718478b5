/*
 * JAXB-bound product of a micro-service descriptor, holding its version, release time, display
 * names and language, plus nested dependencies and a field.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 微服务补丁产品
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Product {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String nameCN;

    @XmlAttribute
    private String version;

    /**
     * Parsed as an XML boolean; a missing attribute leaves false.
     */
    @XmlAttribute
    private boolean force;

    @XmlAttribute
    private String releaseTime;

    @XmlAttribute
    private String displayName;

    @XmlAttribute
    private String stdDisplayName;

    @XmlAttribute
    private String starryDisplayName;

    @XmlAttribute
    private String language;

    /**
     * Wrapper element whose inner dependency elements are collected by Dependencies.
     */
    @XmlElement(name = "dependencies")
    private Dependencies dependencies;

    /**
     * A single field element; null when absent.
     */
    @XmlElement(name = "field")
    private Field field;

    public String getName() {
        return name;
    }

    public String getNameCN() {
        return nameCN;
    }

    public String getVersion() {
        return version;
    }

    public boolean isForce() {
        return force;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStdDisplayName() {
        return stdDisplayName;
    }

    public String getStarryDisplayName() {
        return starryDisplayName;
    }

    public Dependencies getDependencies() {
        return dependencies;
    }

    public Field getField() {
        return field;
    }

    public String getLanguage() {
        return language;
    }
}
