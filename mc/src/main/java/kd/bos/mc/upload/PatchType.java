/*
 * Classifies patch packages; the helpers group the single-service micro-service kinds and mark
 * which kinds allow gray upgrades.
 */
package kd.bos.mc.upload;

public enum PatchType {
    /**
     * 错误
     */
    ERROR,
    /**
     * WEB普通补丁包
     */
    NORMAL,
    /**
     * 三方包
     */
    THIRD,
    /**
     * 语言包
     */
    LANG,
    /**
     * 微服务完整
     */
    WHOLE_SEP,
    /**
     * 微服务单服务
     */
    SINGLE_SEP,
    /**
     * 微服务补丁
     */
    EMERGENCY_SEP,
    /**
     * 微服务语言包
     */
    LANG_SEP,
    /**
     * 微服务完整包5.0
     */
    WHOLE_SEP_5_0;

    public boolean isSepPatch() {
        // WHOLE_SEP and WHOLE_SEP_5_0 are not counted here.
        return this == SINGLE_SEP || this == EMERGENCY_SEP ||
                this == LANG_SEP ;
    }

    public boolean isWholeSepPatch() {
        return this == WHOLE_SEP;
    }

    public static boolean isGraySupportedType(PatchType patchType) {
        // Only web normal and third-party packages pass.
        return patchType == THIRD || patchType == NORMAL;
    }


}
