/*
 * A serializable class, not a Java enum, that offers four preset patch kinds, each with a numeric
 * code and a display name. Besides code and name it carries a root sign and a list of selected
 * patches; all fields have setters.
 */
package kd.bos.mc.common.enums;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PatchType implements Serializable {

    private static final long serialVersionUID = 280712629557162516L;
    /**
     * The preset constants are single shared instances, so a setter called on one of them changes
     * it for every caller that uses that constant.
     */
    public static final PatchType WHOLE = new PatchType(1, "全量补丁");
    public static final PatchType STEP = new PatchType(2, "分应用补丁");
    public static final PatchType URGENCY = new PatchType(3, "紧急补丁");
    public static final PatchType LANG = new PatchType(4, "多语言补丁");

    private int code;

    private String name;

    private String rootSign;

    private List<String> selectPatches;

    /**
     * Leaves rootSign and selectPatches null, whereas the two-argument constructor sets them to an
     * empty string and an empty list.
     */
    public PatchType() {}

    public PatchType(int code, String name) {
        this.code = code;
        this.name = name;
        this.rootSign = "";
        this.selectPatches = new ArrayList<>(0);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRootSign() {
        return rootSign;
    }

    public void setRootSign(String rootSign) {
        this.rootSign = rootSign;
    }

    /**
     * Returns the stored list itself, so changes made to it by the caller show up in this object.
     */
    public List<String> getSelectPatches() {
        return selectPatches;
    }

    public void setSelectPatches(List<String> selectPatches) {
        this.selectPatches = selectPatches;
    }
}
