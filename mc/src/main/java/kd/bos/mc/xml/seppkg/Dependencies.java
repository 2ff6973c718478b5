/*
 * JAXB wrapper for the dependency elements of a micro-service product.
 */
package kd.bos.mc.xml.seppkg;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 产品依赖
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Dependencies {

    @XmlElement(name = "dependency")
    private Set<Dependency> dependencies;

    public Set<Dependency> getDependencies() {
        return dependencies;
    }
}
