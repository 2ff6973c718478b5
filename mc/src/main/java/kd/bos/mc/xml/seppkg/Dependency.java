/*
 * JAXB-bound dependency entry holding a product name and its ver attribute, both as strings.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 依赖的产品及最低版本
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Dependency {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String ver;

    public String getName() {
        return name;
    }

    public String getVer() {
        return ver;
    }
}
