/*
 * JAXB-bound management-centre patch entry of SepPatchList.xml, holding a name and a path.
 */
package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 管理中心补丁包
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class McPatch {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String path;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
