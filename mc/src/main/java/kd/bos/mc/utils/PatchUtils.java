/*
 * Classifies an unpacked patch directory by its descriptor files, creates the matching upload
 * state for that type, and lists the products and versions the patch contains. getPatchType checks
 * for a whole-package list first, then reads the format version from kdpkgs.xml. Web-format
 * packages are then told apart by parsing the full descriptor. createPatchState maps each
 * recognised type to its state class and rejects the rest, and resolvePatchName recurses once into
 * each sub-package of a whole package.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mc.upload.EmergencyPatchState;
import kd.bos.mc.upload.LangPatchState;
import kd.bos.mc.upload.NormalPatchState;
import kd.bos.mc.upload.PatchState;
import kd.bos.mc.upload.PatchType;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.SepLangPatchState;
import kd.bos.mc.upload.SingleSepPatchState;
import kd.bos.mc.upload.ThirdPatchState;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.WholeSepPatchState;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.SepPatch;
import kd.bos.mc.xml.seppkg.SepPatchList;

import org.dom4j.Element;

/**
 * 补丁包类型识别
 */
public class PatchUtils {

    private static final String PROFILE_NAME = "kdpkgs.xml";

    private static final String WHOLE_SEP_PROFILE_NAME = "SepPatchList.xml";

    /**
     * WEB版补丁描述文件格式版本
     */
    private static final List<String> WEB_FORMAT_VER = Arrays.asList("0.5", "1.0", "1.1");

    private PatchUtils() {
    }

    /**
     * 按解压目录中的描述文件识别补丁包类型
     *
     * @param dir 解压目录
     * @return 补丁包类型，不支持的格式版本为ERROR
     * @throws FileNotFoundException 缺少描述文件
     */
    public static PatchType getPatchType(String dir) throws FileNotFoundException {
        // The whole-package list takes priority even when kdpkgs.xml is also present.
        if (new File(dir, WHOLE_SEP_PROFILE_NAME).isFile()) {
            return PatchType.WHOLE_SEP;
        }
        File profile = new File(dir, PROFILE_NAME);
        if (!profile.isFile()) {
            // Only a missing descriptor is reported as FileNotFoundException; every later parse
            // problem becomes an UploadException.
            throw new FileNotFoundException(String.format("不是正确的补丁包，缺少%s或%s文件", PROFILE_NAME, WHOLE_SEP_PROFILE_NAME));
        }
        try {
            Element format = SAXReaderFactory.getSAXReader().read(profile).getRootElement().element("format");
            String ver = format == null ? null : format.attributeValue("ver");
            // Other versions are mapped by value: 2.0 or 3.0 gives SINGLE_SEP, 3.1 gives
            // EMERGENCY_SEP, 3.2 gives LANG_SEP, and anything else, such as 4.0, gives ERROR.
            if (ver != null && !WEB_FORMAT_VER.contains(ver)) {
                switch (ver) {
                    case "2.0":
                    case "3.0":
                        return PatchType.SINGLE_SEP;
                    case "3.1":
                        return PatchType.EMERGENCY_SEP;
                    case "3.2":
                        return PatchType.LANG_SEP;
                    default:
                        return PatchType.ERROR;
                }
            }
            // The same file is parsed a second time, with JAXB, to inspect its products.
            Kdpkgs kdpkgs = JaxbUtils.xml2Bean(profile.getAbsolutePath(), Kdpkgs.class);
            // The language check runs before the platform check, so a language package is never
            // classed as NORMAL or THIRD.
            if (UploadUtils.isLangPkg(kdpkgs)) {
                return PatchType.LANG;
            }
            return UploadUtils.isKDPlatForm(kdpkgs) ? PatchType.NORMAL : PatchType.THIRD;
        } catch (Exception e) {
            throw new UploadException(String.format("补丁描述文件%s解析失败：%s", PROFILE_NAME, e.getMessage()));
        }
    }

    /**
     * Maps a detected type to its upload state and passes the gray-release flag through unchanged.
     */
    public static PatchState createPatchState(PatchUpload patchUpload, PatchType patchType, boolean grayPatch) {
        switch (patchType) {
            case NORMAL:
                return new NormalPatchState(patchUpload, grayPatch);
            case LANG:
                return new LangPatchState(patchUpload, grayPatch);
            case THIRD:
                return new ThirdPatchState(patchUpload, grayPatch);
            case SINGLE_SEP:
                return new SingleSepPatchState(patchUpload, grayPatch);
            case EMERGENCY_SEP:
                return new EmergencyPatchState(patchUpload, grayPatch);
            case LANG_SEP:
                return new SepLangPatchState(patchUpload, grayPatch);
            case WHOLE_SEP:
                return new WholeSepPatchState(patchUpload, grayPatch);
            // Reached for ERROR and for any type without a case above.
            default:
                throw new UploadException("不支持的补丁包类型，请检查补丁描述文件的格式版本");
        }
    }

    /**
     * 补丁包含的产品及版本
     *
     * @return 产品编码 - 版本
     */
    public static Map<String, String> resolvePatchName(File dir, PatchType patchType) {
        // A linked map keeps products in descriptor order; a repeated product name keeps its first
        // position but takes the later version.
        Map<String, String> res = new LinkedHashMap<>();
        try {
            if (patchType == PatchType.WHOLE_SEP) {
                SepPatchList list = JaxbUtils.xml2Bean(new File(dir, WHOLE_SEP_PROFILE_NAME).getAbsolutePath(), SepPatchList.class);
                for (SepPatch sepPatch : list.getSepPatches()) {
                    // Each sub-package is read from a folder named after its zip without ".zip",
                    // e.g. a.zip is read from dir/a.
                    File sepDir = new File(dir, sepPatch.getName().replace(".zip", ""));
                    // Passing SINGLE_SEP sends each sub-package down the KdpkgsV2 branch below.
                    res.putAll(resolvePatchName(sepDir, PatchType.SINGLE_SEP));
                }
            } else if (patchType.isSepPatch()) {
                // A separate package holds a single product, so exactly one entry is added here.
                KdpkgsV2 kdpkgsV2 = JaxbUtils.xml2Bean(new File(dir, PROFILE_NAME).getAbsolutePath(), KdpkgsV2.class);
                res.put(kdpkgsV2.getProduct().getName(), kdpkgsV2.getProduct().getVersion());
            } else {
                Kdpkgs kdpkgs = JaxbUtils.xml2Bean(new File(dir, PROFILE_NAME).getAbsolutePath(), Kdpkgs.class);
                for (Product product : kdpkgs.getProducts()) {
                    res.put(product.getName(), product.getVersion());
                }
            }
        } catch (Exception e) {
            // Covers both descriptors that cannot be parsed and descriptor files missing inside
            // sub-packages.
            throw new UploadException(String.format("补丁描述文件解析失败：%s", e.getMessage()));
        }
        return res;
    }
}
