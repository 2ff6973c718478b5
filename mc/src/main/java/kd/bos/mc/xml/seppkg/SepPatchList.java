/*
 * Root JAXB binding of SepPatchList.xml, listing the sub-patches in document order next to an
 * optional management-centre patch.
 */
package kd.bos.mc.xml.seppkg;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 微服务完整包描述文件 SepPatchList.xml
 */
@XmlRootElement(name = "sepPatchList")
@XmlAccessorType(XmlAccessType.FIELD)
public class SepPatchList {

    @XmlElement(name = "sepPatch")
    private List<SepPatch> sepPatches;

    @XmlElement(name = "mcPatch")
    private McPatch mcPatch;

    public List<SepPatch> getSepPatches() {
        return sepPatches;
    }

    public McPatch getMcPatch() {
        return mcPatch;
    }
}
