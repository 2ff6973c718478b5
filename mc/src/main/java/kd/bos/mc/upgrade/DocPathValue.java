/*
 * Immutable pair of a parsed patch descriptor and the warehouse-relative directory it was read
 * from; PatchXmlUtil.load builds it.
 */
package kd.bos.mc.upgrade;

import kd.bos.mc.xml.pkg.Kdpkgs;

/**
 * 补丁描述文件kdpkgs.xml解析结果及其在补丁仓库中的目录
 */
public class DocPathValue {

    private final Kdpkgs kdpkgs;

    /** 相对补丁仓库的目录，如 ierpV1.x-latest */
    private final String path;

    /**
     * In PatchXmlUtil this is true only for the default directory read by getDefaultPatchDoc.
     */
    private final boolean standard;

    public DocPathValue(Kdpkgs kdpkgs, String path, boolean standard) {
        this.kdpkgs = kdpkgs;
        this.path = path;
        this.standard = standard;
    }

    public Kdpkgs getKdpkgs() {
        return kdpkgs;
    }

    public String getPath() {
        return path;
    }

    /**
     * 是否补丁仓库默认目录下的标准补丁
     */
    public boolean isStandard() {
        return standard;
    }
}
