/*
 * JAXB-bound product of a whole-package patch, listing the apps it carries under its name, version
 * and language.
 */
package kd.bos.mc.xml.pkg;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 补丁产品
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Product {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String nameCN;

    @XmlAttribute
    private String version;

    @XmlAttribute
    private String language;

    /**
     * Parsed as an XML boolean; when the attribute is missing the field keeps its default false.
     */
    @XmlAttribute
    private boolean force;

    @XmlElement(name = "app")
    private List<App> app = new ArrayList<>();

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

    public List<App> getApp() {
        return app;
    }

    public String getLanguage() {
        return language;
    }
}
