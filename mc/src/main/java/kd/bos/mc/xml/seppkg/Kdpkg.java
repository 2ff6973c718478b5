/*
 * JAXB-bound kdpkg entry of a micro-service descriptor. Unlike the whole-package Kdpkg it binds
 * only the sourcePath spelling, and every attribute is read as a string.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 补丁文件：dm、jar或staticResource
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Kdpkg {

    /**
     * The id that the comma-separated resource attribute of the static resource and of apps refers
     * to.
     */
    @XmlAttribute
    private String id;

    @XmlAttribute
    private String type;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String sourcePath;

    @XmlAttribute
    private String outputPath;

    @XmlAttribute
    private String secret;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public String getSecret() {
        return secret;
    }
}
