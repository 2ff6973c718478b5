/*
 * Uploads a single SEP patch described by a kdpkgs.xml (KdpkgsV2) into the patch warehouse, or
 * into the gray warehouse when the gray flag is set, under an isv/product/field/version directory.
 * It then merges that patch into a SepReleaseList XML and uploads the list. Upload and
 * release-list update are separate calls. modifyReleaseList assigns the inherited releaseFile
 * field, and uploadReleaseList reads that field, so the release list is uploaded only after it has
 * been written. Subclasses reuse this flow through the three-argument sepPatchUpload and the
 * overridable getPatchProfileName.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;
import kd.bos.mc.xml.seppkg.releasefile.Field;
import kd.bos.mc.xml.seppkg.releasefile.Patch;
import kd.bos.mc.xml.seppkg.releasefile.SepReleaseList;
import kd.bos.util.StringUtils;

public class SingleSepPatchState extends AbstractPatchState {

    public SingleSepPatchState(PatchUpload patchUpload, boolean grayPatch) {
        super(patchUpload, grayPatch);
    }

    @Override
    public void upload(String tempUnzipPatchPath) throws IOException, JAXBException {
        sepPatchUpload(tempUnzipPatchPath, getPatchProfileName());
    }

    protected void sepPatchUpload(String sepPatchPath, String profileName) throws IOException, JAXBException {
        sepPatchUpload(sepPatchPath, profileName, null);
    }

    protected void sepPatchUpload(String sepPatchPath,
                                  String profileName,
                                  KdpkgsV2 kdpkgsV2) throws IOException, JAXBException {
        // When no parsed descriptor is passed in, it is read from sepPatchPath + profileName by
        // plain concatenation, so sepPatchPath must already end with a separator.
        if(Objects.isNull(kdpkgsV2)) {
            kdpkgsV2 = JaxbUtils.xml2Bean((sepPatchPath + profileName), KdpkgsV2.class);
        }
        String destinationPath = getDestinationPath(kdpkgsV2);
        // An existing directory for the same release path is moved to the name built by
        // UploadUtils.appendTimeStamp before mkdir, so a repeated upload of the same version keeps
        // the earlier copy instead of overwriting it.
        if (patchUpload.existsDirectory(destinationPath)) {
            patchUpload.mv(StringUtils.getEmpty(), destinationPath, UploadUtils.appendTimeStamp(destinationPath));
        }
        patchUpload.mkdir(destinationPath);
        patchUpload.upload2Server(new File(sepPatchPath), destinationPath);
    }

    @Override
    public void modifyReleaseList(String patchUnzipPath) throws IOException, JAXBException {
        KdpkgsV2 kdpkgsV2 = JaxbUtils.xml2Bean((patchUnzipPath + getPatchProfileName()),
                KdpkgsV2.class);
        // Stores the chosen list in the inherited releaseFile field, which uploadReleaseList reads
        // at the end of this method.
        releaseFile = getReleaseFile();

        SepReleaseList sepReleaseList = new SepReleaseList();
        // An existing list is parsed and extended. A missing one is created as an empty file, and
        // the merge starts from an empty SepReleaseList.
        if (releaseFile.exists()) {
            sepReleaseList = JaxbUtils.xml2Bean(releaseFile.getAbsolutePath(), SepReleaseList.class);
        } else {
            releaseFile.createNewFile();
        }
        genSepReleaseList(sepReleaseList, kdpkgsV2);
        writeReleaseFile(releaseFile, sepReleaseList, SepReleaseList.class);
        uploadReleaseList();
    }

    @Override
    protected File getReleaseFile() throws IOException {
        return isGrayPatch() ? patchUpload.getGraySepReleaseList() : patchUpload.getSepReleaseList();
    }

    /**
     * Merges each package in the set's iteration order through the single-package overload below.
     */
    public void genSepReleaseList(SepReleaseList sepReleaseList, Set<KdpkgsV2> kdpkgsV2s) {
        kdpkgsV2s.forEach(kdpkgsV2 -> genSepReleaseList(sepReleaseList, kdpkgsV2));
    }

    public void genSepReleaseList(SepReleaseList sepReleaseList, KdpkgsV2 kdpkgsV2) {
        Product pkgProduct = kdpkgsV2.getProduct();
        String productName = pkgProduct.getName();
        String fieldName = pkgProduct.getField().getName();
        String fieldNameCN = pkgProduct.getField().getNameCN();

        String version = pkgProduct.getVersion();
        TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> products;
        boolean addNew = true;
        // Products are matched by name only. The first match gets a new Patch with the current
        // time in its field's patch set, and its Chinese field name is overwritten. The field name
        // itself is not compared.
        if (Objects.isNull(products = sepReleaseList.getProducts()) || products.isEmpty()) {
            products = new TreeSet<>();
            sepReleaseList.setProducts(products);
        } else {
            for (kd.bos.mc.xml.seppkg.releasefile.Product product : products) {
                if (productName.equals(product.getName())) {
                    Patch patch = new Patch();
                    patch.setModifyTime(DateUtils.getInFormatDateTime());
                    patch.setVer(version);
                    product.getField().setNameCN(fieldNameCN);
                    product.getField().getPatches().add(patch);
                    addNew = false;
                    break;
                }
            }
        }

        // No product with this name exists, so a new product is built with one field holding a
        // one-patch set.
        if (addNew) {
            kd.bos.mc.xml.seppkg.releasefile.Product product = new kd.bos.mc.xml.seppkg.releasefile.Product();
            product.setName(productName);
            products.add(product);
            Field field = new Field();
            field.setName(fieldName);
            field.setNameCN(fieldNameCN);
            product.setField(field);
            Patch patch = new Patch();
            patch.setVer(version);
            patch.setModifyTime(DateUtils.getInFormatDateTime());
            TreeSet<Patch> patches;
            // Creates the patch set when the new field holds none, so the add below always has a
            // set to go into.
            if (Objects.isNull(patches = field.getPatches()) || patches.isEmpty()) {
                patches = new TreeSet<>();
                field.setPatches(patches);
            }
            patches.add(patch);
        }
    }

    protected String getDestinationPath(KdpkgsV2 kdpkgsV2) {
        String warehousePath = patchUpload.uploadInfo().getPatchWarehousePath();
        if (isGrayPatch()) {
            warehousePath = patchUpload.uploadInfo().getGrayWarehousePath();
        }
        String releasePath = getReleasePath(kdpkgsV2);
        checkReleasePath(releasePath);
        return CommonUtils.getDirPath(warehousePath) + releasePath;
    }

    /**
     * The path is normalized before checking. For example, "isv/../../x/1.0" becomes "../x/1.0"
     * and is rejected, while "a/b/../c" becomes "a/c" and passes. Absolute and empty results are
     * also rejected, so the result stays inside the warehouse directory.
     */
    private static void checkReleasePath(String releasePath) {
        Path relative = Paths.get(releasePath).normalize();
        if (relative.isAbsolute() || relative.toString().isEmpty() || relative.startsWith("..")) {
            throw new IllegalArgumentException("invalid release path: " + releasePath);
        }
    }

    /**
     * Always joins with "/". For example, isv "kd", product "p", field "f" and version "1.0" give
     * "kd/p/f/1.0".
     */
    protected String getReleasePath(KdpkgsV2 kdpkgsV2) {
        Product product = kdpkgsV2.getProduct();
        return kdpkgsV2.getIsv() + "/" + product.getName() + "/" + product.getField().getName()
                + "/" + product.getVersion();
    }

    protected String getPatchProfileName() {
        return "kdpkgs.xml";
    }

    @Override
    protected void uploadReleaseList() throws IOException {
        if (isGrayPatch()) {
            patchUpload.uploadGrayReleaseList(releaseFile);
        } else {
            patchUpload.uploadReleaseList(releaseFile);
        }
    }
}
