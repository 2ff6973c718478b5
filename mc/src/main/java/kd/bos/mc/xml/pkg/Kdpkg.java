/*
 * JAXB-bound kdpkg entry of a whole-package patch descriptor, with every attribute read through
 * direct field access as a string.
 */
package kd.bos.mc.xml.pkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 补丁文件：dm、jar或staticResource
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Kdpkg {

    /**
     * The id that the comma-separated resource attributes of App and StaticResource refer to.
     */
    @XmlAttribute
    private String id;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String type;

    /**
     * XML attribute names are case-sensitive, so sourcePath and sourcepath bind to two separate
     * attributes; whichever one the file uses is set, and the other stays null.
     */
    @XmlAttribute
    private String sourcePath;

    @XmlAttribute
    private String sourcepath;

    @XmlAttribute
    private String outputPath;

    @XmlAttribute
    private String secret;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getSourcepath() {
        return sourcepath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public String getSecret() {
        return secret;
    }
}
