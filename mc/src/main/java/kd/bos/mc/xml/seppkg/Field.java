/*
 * JAXB-bound field of a micro-service product, carrying its name, Chinese name and the apps in it.
 */
package kd.bos.mc.xml.seppkg;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 补丁所属领域及其应用
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String nameCN;

    @XmlElement(name = "app")
    private Set<App> apps;

    public String getName() {
        return name;
    }

    public String getNameCN() {
        return nameCN;
    }

    public Set<App> getApps() {
        return apps;
    }
}
