/*
 * Root JAXB binding of a whole-package kdpkgs.xml, holding the products, the kdpkg file entries,
 * an optional static resource and a format version. Its format field reuses the micro-service
 * Format type, so both descriptor kinds report their format version the same way.
 */
package kd.bos.mc.xml.pkg;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * WEB补丁描述文件 kdpkgs.xml
 */
@XmlRootElement(name = "kdpkgs")
@XmlAccessorType(XmlAccessType.FIELD)
public class Kdpkgs {

    @XmlAttribute
    private String isv;

    @XmlAttribute
    private String appGroup;

    @XmlElement(name = "product")
    private Set<Product> products = new LinkedHashSet<>();

    /**
     * Initialised to an empty list, so a file without kdpkg elements still gives a non-null list.
     */
    @XmlElement(name = "kdpkg")
    private List<Kdpkg> kdpkg = new ArrayList<>();

    /**
     * Null when the file has no staticResource element.
     */
    @XmlElement
    private StaticResource staticResource;

    @XmlElement
    private kd.bos.mc.xml.seppkg.Format format;

    public String getIsv() {
        return isv;
    }

    /**
     * The only setter, so isv is the one attribute callers can replace after parsing.
     */
    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public Set<Product> getProducts() {
        return products;
    }

    public List<Kdpkg> getKdpkg() {
        return kdpkg;
    }

    public StaticResource getStaticResource() {
        return staticResource;
    }

    public kd.bos.mc.xml.seppkg.Format getFormat() {
        return format;
    }
}
