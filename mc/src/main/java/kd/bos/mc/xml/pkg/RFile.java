/*
 * JAXB-bound file entry of releaselist.xml, made Comparable so a TreeSet keeps the entries sorted
 * by path.
 */
package kd.bos.mc.xml.pkg;

import java.util.Comparator;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 补丁仓库描述文件中的一条补丁记录，按路径排序
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RFile implements Comparable<RFile> {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String path;

    @XmlAttribute
    private String modifyTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public int compareTo(RFile o) {
        // Orders by path in plain String order with a null path first, so "a/b.zip" comes before
        // "a/c.zip". Two entries with equal paths compare as 0, and a TreeSet then keeps only one
        // of them.
        return Objects.compare(path, o.path, Comparator.nullsFirst(String::compareTo));
    }
}
