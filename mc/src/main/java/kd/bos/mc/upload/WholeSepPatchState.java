/*
 * Uploads a bundle described by SepPatchList.xml. Each listed SEP patch zip is unpacked in the
 * temp directory and every unpacked directory is handed to a state class chosen by the format
 * version in its kdpkgs.xml. Every child descriptor is recorded in patchUpload by PatchType. An
 * optional McPatch is then unpacked, recorded and installed through its own PatchUpload and
 * SelfPatchUpload. modifyReleaseList works only from those recorded children, so it must run after
 * upload has filled them.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.McPatch;
import kd.bos.mc.xml.seppkg.SepPatch;
import kd.bos.mc.xml.seppkg.SepPatchList;
import kd.bos.mc.xml.seppkg.releasefile.SepReleaseList;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class WholeSepPatchState extends SingleSepPatchState {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(WholeSepPatchState.class);
    /**
     * These classes are loaded by name and cast to SingleSepPatchState, so each named class must
     * extend it and offer a (PatchUpload, boolean) constructor.
     */
    private static final String CLASS_PATH_SEP = "kd.bos.mc.upload.SingleSepPatchState";
    private static final String CLASS_PATH_SEP_LANG = "kd.bos.mc.upload.SepLangPatchState";
    private static final String CLASS_PATH_SEP_EMER = "kd.bos.mc.upload.EmergencyPatchState";

    public WholeSepPatchState(PatchUpload patchUpload, boolean grayPatch) {
        super(patchUpload, grayPatch);
    }

    @Override
    public void upload(String tempUnzipPatchPath) throws IOException, JAXBException {
        // getPatchProfileName is overridden below to "SepPatchList.xml", so this reads the bundle
        // list rather than a single package descriptor.
        SepPatchList sepPatchList = JaxbUtils.xml2Bean((tempUnzipPatchPath + getPatchProfileName()), SepPatchList.class);
        unzipSepPatch(sepPatchList, tempUnzipPatchPath);

        // Collected into a set, so two zips whose names match once ".zip" is removed map to one
        // directory and are uploaded once.
        Set<String> sepUnzipDirectories = getSepUnzipDirectories(sepPatchList, tempUnzipPatchPath);
        // super.getPatchProfileName() gives "kdpkgs.xml" for each child. The call goes to this
        // class's override, which picks the concrete state.
        for (String sepUnzipDirectory : sepUnzipDirectories) {
            //补丁描述类型、发布地址都跟Sep一样
            sepPatchUpload(sepUnzipDirectory, super.getPatchProfileName());
        }

        McPatch mcPatch = sepPatchList.getMcPatch();
        if (mcPatch != null) {
            mcPatchUpload(mcPatch, tempUnzipPatchPath);
        }
    }


    @Override
    protected void sepPatchUpload(String sepPatchPath, String profileName) throws IOException, JAXBException {
        KdpkgsV2 kdpkgsV2 = JaxbUtils.xml2Bean((sepPatchPath + profileName), KdpkgsV2.class);
        String ver = kdpkgsV2.getFormat().getVer();
        SingleSepPatchState state;
        try {
            switch (ver) {
                case "2.0":
                case "3.0":  {
                    Class<?> clazz = Class.forName(CLASS_PATH_SEP);
                    Constructor<?> constructor = clazz.getConstructor(PatchUpload.class, boolean.class);
                    state = (SingleSepPatchState) constructor.newInstance(patchUpload, isGrayPatch());
                    patchUpload.setChildPatches(PatchType.SINGLE_SEP, kdpkgsV2);

                    break;
                }

                case "3.1": {
                    Class<?> clazz = Class.forName(CLASS_PATH_SEP_EMER);
                    Constructor<?> constructor = clazz.getConstructor(PatchUpload.class, boolean.class);
                    state = (SingleSepPatchState) constructor.newInstance(patchUpload, isGrayPatch());
                    patchUpload.setChildPatches(PatchType.EMERGENCY_SEP, kdpkgsV2);

                    break;
                }

                case "3.2":
                    Class<?> clazz = Class.forName(CLASS_PATH_SEP_LANG);
                    Constructor<?> constructor = clazz.getConstructor(PatchUpload.class, boolean.class);
                    state = (SingleSepPatchState) constructor.newInstance(patchUpload, isGrayPatch());
                    patchUpload.setChildPatches(PatchType.LANG_SEP, kdpkgsV2);

                    break;
                default:
                    throw new KDException(new ErrorCode(String.valueOf(609),
                            String.format("parse format ver %s error", ver)));
            }
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return;
        }
        // Passes the already parsed descriptor, so the chosen state skips re-reading it and
        // applies its own destination logic.
        state.sepPatchUpload(sepPatchPath, profileName, kdpkgsV2);
    }

    /**
     * The descriptor is expected at the unpacked folder named after the zip. For example, "mc.zip"
     * gives tempUnzipPatchPath + "mc" as a directory path. replace removes every ".zip" in the
     * name, not only a trailing one.
     */
    protected void mcPatchUpload(McPatch mcPatch, String tempUnzipPatchPath) throws IOException, JAXBException {
        unzipMcPatch(mcPatch, tempUnzipPatchPath);
        String mcPatchPath = CommonUtils.getDirPath(tempUnzipPatchPath + mcPatch.getName().replace(".zip", StringUtils.getEmpty()));

        KdpkgsV2 kdpkgsV2 = JaxbUtils.xml2Bean(mcPatchPath + "kdpkgs.xml", KdpkgsV2.class);
        patchUpload.setChildPatches(PatchType.WHOLE_SEP_5_0, kdpkgsV2);

        // A separate PatchUpload from UploadFactory.self() is opened; the local name hides the
        // field. backup runs before upload, and both resources are closed when this block ends,
        // even on failure.
        try (PatchUpload patchUpload = PatchUpload.create(UploadFactory.self())) {
            try (SelfPatchUpload selfPatchUpload = new SelfPatchUpload(patchUpload, mcPatchPath)) {
                selfPatchUpload.backup();
                selfPatchUpload.upload();
            }
        }
    }

    private Set<String> getSepUnzipDirectories(SepPatchList sepPatchList, String tempUnzipPatchPath) {
        return sepPatchList.getSepPatches().stream()
                .map(patch -> CommonUtils.getDirPath(tempUnzipPatchPath + patch.getName().replace(".zip", StringUtils.getEmpty())))
                .collect(Collectors.toSet());
    }

    /**
     * Each zip is found at tempUnzipPatchPath + path + name and extracted into tempUnzipPatchPath
     * itself. getSepUnzipDirectories relies on each zip producing a folder named like the zip
     * without ".zip".
     */
    private void unzipSepPatch(SepPatchList sepPatchList, String tempUnzipPatchPath) throws IOException {

        for (SepPatch sepPatch : sepPatchList.getSepPatches()) {
            String name = sepPatch.getName();
            String path = sepPatch.getPath();
            String sepPatchPath = tempUnzipPatchPath + CommonUtils.getDirPath(path) + name;
            ZipUtils.unzip(new MCFile(sepPatchPath).getFile(), tempUnzipPatchPath, true);
        }
    }

    private void unzipMcPatch(McPatch mcPatch, String tempUnzipPatchPath) throws IOException {
        String name = mcPatch.getName();
        String path = mcPatch.getPath();
        String mcPatchPath = tempUnzipPatchPath + CommonUtils.getDirPath(path) + name;
        ZipUtils.unzip(new MCFile(mcPatchPath).getFile(), tempUnzipPatchPath, true);
    }

    /**
     * Each recorded type except WHOLE_SEP_5_0 reads or creates its own release list, merges all
     * its descriptors and uploads it. releaseFile is reassigned on every pass, so each upload
     * sends the list just written.
     */
    @Override
    public void modifyReleaseList(String patchUnzipPath) throws IOException, JAXBException {
        Map<PatchType, Set<KdpkgsV2>> childPatches = patchUpload.getChildPatches();
        // 每类子补丁改写各自的描述文件；管理中心补丁不记入补丁仓库描述文件
        for (Map.Entry<PatchType, Set<KdpkgsV2>> entry : childPatches.entrySet()) {
            PatchType patchType = entry.getKey();
            if (patchType != PatchType.WHOLE_SEP_5_0) {
                releaseFile = getSepReleaseFile(patchType);

                SepReleaseList sepReleaseList = new SepReleaseList();
                if (releaseFile.exists()) {
                    sepReleaseList = JaxbUtils.xml2Bean(releaseFile.getAbsolutePath(), SepReleaseList.class);
                } else {
                    releaseFile.createNewFile();
                }

                genSepReleaseList(sepReleaseList, entry.getValue());
                writeReleaseFile(releaseFile, sepReleaseList, SepReleaseList.class);
                uploadReleaseList();
            }
        }
    }

    /**
     * SINGLE_SEP and any other type not named here fall through to the general SEP release list.
     */
    protected File getSepReleaseFile(PatchType patchType) throws IOException {
        switch (patchType) {
            case EMERGENCY_SEP:
                return patchUpload.getEmerReleaseList();
            case LANG_SEP:
                return patchUpload.getSepLangReleaseList();
            default:
                return patchUpload.getSepReleaseList();
        }
    }

    @Override
    public String getPatchProfileName() {
        return "SepPatchList.xml";
    }

    @Override
    protected void uploadReleaseList() throws IOException {
        super.uploadReleaseList();
    }
}
