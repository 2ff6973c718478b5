/*
 * JAXB binding of the format element, whose ver attribute gives the descriptor format version as a
 * string.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 描述文件格式版本：2.0、3.0单服务，3.1紧急修复，3.2语言包
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Format {

    @XmlAttribute
    private String ver;

    public String getVer() {
        return ver;
    }
}
