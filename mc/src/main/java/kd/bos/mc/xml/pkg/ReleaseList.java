/*
 * Root JAXB binding of releaselist.xml, holding its file entries in a set sorted by path.
 */
package kd.bos.mc.xml.pkg;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 补丁仓库描述文件 releaselist.xml
 */
@XmlRootElement(name = "releaselist")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReleaseList {

    @XmlElement(name = "file")
    private TreeSet<RFile> files;

    public TreeSet<RFile> getFiles() {
        return files;
    }

    public void setFiles(TreeSet<RFile> files) {
        this.files = files;
    }
}
