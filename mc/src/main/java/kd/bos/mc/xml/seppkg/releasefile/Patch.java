/*
 * JAXB-bound released patch entry with a version and a modify time, made Comparable so a TreeSet
 * sorts entries by version.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import java.util.Comparator;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 已发布的补丁版本，按版本排序
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Patch implements Comparable<Patch> {

    @XmlAttribute
    private String ver;

    @XmlAttribute
    private String modifyTime;

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public int compareTo(Patch o) {
        // Plain String order compares character by character, so "1.10" sorts before "1.9"; a null
        // ver sorts first, and equal ver strings compare as 0.
        return Objects.compare(ver, o.ver, Comparator.nullsFirst(String::compareTo));
    }
}
