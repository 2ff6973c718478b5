/*
 * Runs three checks on a parsed patch and adds one success or error result for each requested
 * child type. The content check fails when the patch holds no jars, static resources or dms
 * entries. The profile check flags each product whose format version is missing or unsupported.
 * The dependency check compares the patch's minimum dependency versions with the current versions
 * from the parameters. Every handled check advances progress once, and whole patches skip both the
 * format-list rule and the dependency check.
 */
package kd.bos.mc.validate.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.enums.PatchType;
import kd.bos.mc.common.enums.ValidateChildType;
import kd.bos.mc.common.enums.ValidateType;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.upgrade.sep.SepVersionComparator;
import kd.bos.mc.upgrade.validate.UpgradeValidateTask;
import kd.bos.mc.validate.ErrorCode;
import kd.bos.mc.validate.ValidateResult;
import kd.bos.mc.validate.param.UpgradeValidateParam;
import kd.bos.mvc.cache.PageCache;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class PatchValidator extends AbstractValidator {

    /**
     * These three flags are fixed in the constructor from the patch contents, and only the content
     * check reads them.
     */
    boolean isIncludeJar;
    boolean isIncludeStaticRs;
    boolean isIncludeDms;
    int patchType;

    /**
     * Current versions taken from the parameters, keyed by a Long and then by product. They are
     * handed unchanged to SepVersionComparator.
     */
    Map<Long, Map<String, String>> currencyDcVersions;
    Map<String, ProductInfo> productInfoes;

    public PatchValidator(UpgradeValidateTask task, PageCache cache, UpgradeValidateParam param) {
        super(task, cache, ValidateType.PATCH);
        this.patchType = param.getPatchType();
        currencyDcVersions = param.getCurrencyDcVersions();
        PatchInfo patchInfo = param.getPatchInfo();
        isIncludeJar = CollectionUtils.isNotEmpty(patchInfo.getJarZips());
        isIncludeStaticRs = MapUtils.isNotEmpty(patchInfo.getStaticRs());
        isIncludeDms = CollectionUtils.isNotEmpty(patchInfo.getDms());
        productInfoes = patchInfo.getProductInfo();
    }

    @Override
    public List<ValidateResult> validate() {
        List<ValidateResult> results = new ArrayList<>(validateChildTypeSize);
        for (ValidateChildType childType : validateChildTypes) {
            updateProgressDesc(childType);
            String code = childType.getCode();
            switch (code) {
                case "patch_content": {
                    // True only when all three kinds of content are absent; one non-empty kind is
                    // enough to pass.
                    boolean judge = (!isIncludeJar && !isIncludeStaticRs && !isIncludeDms);
                    if (judge) {
                        error(results, childType, new ErrorCode("MC-003-001", "未在补丁中解析到需要升级的内容，请检查相关补丁版本"));
                    } else {
                        success(results, childType);
                    }
                    updateProgress();
                    break;
                }
                case "patch_profile":
                    profileValidate(results, childType);
                    break;
                case "version_depend":
                    // 依赖版本校验
                    versionDependValidate(results, childType);
                    break;
                default:
                    break;
            }
        }
        return results;
    }

    /**
     * Gathers every failing product name first, so one error lists them all, for example two
     * failures give 产品【a,b】.
     */
    private void profileValidate(List<ValidateResult> results, ValidateChildType childType) {
        List<String> errorProduct = new ArrayList<>(productInfoes.size());
        for (Map.Entry<String, ProductInfo> entry : productInfoes.entrySet()) {
            String productName = entry.getKey();
            ProductInfo productInfo = entry.getValue();
            String formatVer = productInfo.getFormatVer();
            // formatVer在升级前校验
            if (StringUtils.isBlank(formatVer)
                    || StringUtils.equalsIgnoreCase(formatVer, "null")) {
                errorProduct.add(productName);
            } else {
                // Only non-whole patches must use a format version listed in
                // SUPPORT_SEP_FORMAT_VER_LIST; a whole patch passes with any non-blank value.
                if (patchType != PatchType.WHOLE.getCode() &&
                        !SepKdpkgsUtils.SUPPORT_SEP_FORMAT_VER_LIST.contains(formatVer))
                    errorProduct.add(productName);
            }
        }
        if (!errorProduct.isEmpty()) {
            // patch_profile校验错误
            ErrorCode errorCode = new ErrorCode("MC-003-002", String.format("产品【%s】:解析补丁出错", StringUtils.join(errorProduct.toArray(), ",")));
            error(results, childType, errorCode);
        } else {
            success(results, childType);
        }
        updateProgress();
    }

    private void versionDependValidate(List<ValidateResult> results, ValidateChildType childType) {
        // Whole patches pass without any dependency comparison.
        if (patchType == PatchType.WHOLE.getCode()) {
            success(results, childType);
            updateProgress();
            return;
        }
        SepVersionComparator comparator = new SepVersionComparator(productInfoes, currencyDcVersions);
        // A non-empty map means some minimum dependency version is not met by the current
        // versions.
        Map<Long, Map<String, String>> dependVersion = comparator.checkMiniDependVersion();
        if (MapUtils.isNotEmpty(dependVersion)) {
            // dependInOne reduces the map to one version string per product, and that string is
            // shown to the user.
            Map<String, String> inOne = comparator.dependInOne(dependVersion);
            String message;
            // A dependency on cosmic_mc takes priority, and the message asks only for an MC
            // upgrade, leaving out the other products.
            if (inOne.containsKey("cosmic_mc")) {
                String desc = inOne.get("cosmic_mc");
                message = String.format("检测到本次升级补丁对依赖MC版本存在依赖，请将MC版本升级至%s", desc);
            } else {
                // Product keys are upper-cased, and lines are joined with "\n\r", for example one
                // line reads 依赖产品：ABC -> 依赖版本号：1.0.
                String dependStr = inOne.entrySet().stream().map(
                        e -> String.format("依赖产品：%s -> 依赖版本号：%s", e.getKey().toUpperCase(), e.getValue())
                ).collect(Collectors.joining("\n\r"));
                message = "检测到本次升级补丁存在依赖, 请选择依赖补丁进行升级:\n" + dependStr;
            }
            error(results, childType, new ErrorCode("MC-003-003", message));
        } else {
            success(results, childType);
        }
        updateProgress();
    }
}
