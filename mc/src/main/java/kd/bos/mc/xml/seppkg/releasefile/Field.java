/*
 * JAXB-bound field of a release-list product, keeping its released patches sorted by version; its
 * setters let callers build or change the list before it is written out.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 产品所属领域及其已发布的补丁
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String nameCN;

    @XmlElement(name = "patch")
    private TreeSet<Patch> patches;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameCN() {
        return nameCN;
    }

    public void setNameCN(String nameCN) {
        this.nameCN = nameCN;
    }

    public TreeSet<Patch> getPatches() {
        return patches;
    }

    public void setPatches(TreeSet<Patch> patches) {
        this.patches = patches;
    }
}
