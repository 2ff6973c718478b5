/*
 * JAXB-bound remove entry naming a file by type, name and output path.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 需从应用仓库移除的文件
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Remove {

    @XmlAttribute
    private String type;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String outputPath;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getOutputPath() {
        return outputPath;
    }
}
