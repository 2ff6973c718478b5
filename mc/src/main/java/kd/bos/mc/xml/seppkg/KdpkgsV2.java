/*
 * Root JAXB binding of a micro-service kdpkgs.xml, holding a single product, file entries,
 * removals, a static resource, a format and a region. Its root element name matches that of
 * Kdpkgs, so the class passed to the unmarshaller decides which binding is used.
 */
package kd.bos.mc.xml.seppkg;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 微服务补丁描述文件 kdpkgs.xml
 */
@XmlRootElement(name = "kdpkgs")
@XmlAccessorType(XmlAccessType.FIELD)
public class KdpkgsV2 {

    @XmlAttribute
    private String isv;

    @XmlAttribute
    private String releaseTime;

    @XmlElement(name = "product")
    private Product product;

    @XmlElement(name = "kdpkg")
    private Set<Kdpkg> kdpkg;

    /**
     * Files listed here are taken out rather than added.
     */
    @XmlElement(name = "remove")
    private Set<Remove> removes;

    @XmlElement(name = "staticResource")
    private StaticResource staticResource;

    @XmlElement(name = "format")
    private Format format;

    @XmlElement(name = "region")
    private Region region;

    public String getIsv() {
        return isv;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public Product getProduct() {
        return product;
    }

    public Set<Kdpkg> getKdpkg() {
        return kdpkg;
    }

    public Set<Remove> getRemoves() {
        return removes;
    }

    public StaticResource getStaticResource() {
        return staticResource;
    }

    public Format getFormat() {
        return format;
    }

    public Region getRegion() {
        return region;
    }
}
