/*
 * JAXB binding of the region element, whose type attribute is kept as a string.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 补丁适用区域
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Region {

    @XmlAttribute
    private String type;

    public String getType() {
        return type;
    }
}
