/*
 * Writes version rows for two data centres straight into T_MC_DATACENTERVERSIONS, then opens the
 * mc_version_record form with an idNameMap custom parameter, as the cluster list does. It checks
 * which product rows land in which grid for the data centre chosen first, then again after
 * switching the datacenter field. Grids are compared as lists of strings built by rows().
 */
package kd.bos.mc.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The version record form (mc_version_record) as the cluster list opens it: one grid per kind of product.
 */
class VersionRecordTest {

    @Test
    void currentVersionsOfTheChosenDataCentreGoToTheirGrids() {
        long dcA = dataCentre("version_dc_a");
        long dcB = dataCentre("version_dc_b");
        // The rows of data centre A sort into grids. cosmic_bos, with a display name and format
        // version 3.0, goes to entryentity212, and cosmic_mc goes to entryentity2. The isv1
        // product goes to entryentity3, and cosmic_lang, with format version 3.2, goes to
        // entryentity211.
        version(dcA, "kingdee", "cosmic_bos", "5.0", "5.0 正式版", "3.0");
        version(dcA, "kingdee", "cosmic_mc", "5.0.1", null, null);
        version(dcA, "isv1", "isv_prod", "1.2", null, null);
        version(dcA, "kingdee", "cosmic_lang", "5.0", null, "3.2");
        version(dcB, "kingdee", "cosmic_mc", "4.0", null, null);
        version(dcB, "kingdee", "cosmic_hr", "2.0", null, null);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("mc_version_record");
        Map<Long, String> idNameMap = new LinkedHashMap<>();
        // The map puts B before A, yet A is expected to be chosen, so the choice follows name
        // collation and not insertion order.
        idNameMap.put(dcB, "version_dc_b");
        idNameMap.put(dcA, "version_dc_a");
        p.setCustomParam("idNameMap", idNameMap);
        HostView form = FormHost.open(p, null);

        // the first name in Chinese collation is chosen at once
        assertEquals("version_dc_a", form.getModel().getValue("datacenter"));
        // The version column shows the display name "5.0 正式版" when one is stored, followed by the
        // patch type derived for format version 3.0.
        assertEquals(List.of("cosmic_bos 5.0 正式版 标准补丁"), rows(form, "entryentity212", "textfield6212", "textfield912", "patchtype1"));
        assertEquals(List.of("cosmic_mc 5.0.1"), rows(form, "entryentity2", "textfield62", "textfield9"));
        assertEquals(List.of("isv_prod 1.2"), rows(form, "entryentity3", "textfield63", "textfield8"));
        assertEquals(List.of("cosmic_lang 5.0"), rows(form, "entryentity211", "textfield6211", "textfield911"));

        form.setValue("datacenter", "version_dc_b");
        assertEquals(List.of("cosmic_mc 4.0"), rows(form, "entryentity2", "textfield62", "textfield9"));
        // With no display name the version "2.0" is shown, and the empty patch type leaves the
        // trailing space of the joined string.
        assertEquals(List.of("cosmic_hr 2.0 "), rows(form, "entryentity212", "textfield6212", "textfield912", "patchtype1"));
    }

    private static long dataCentre(String name) {
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        dc.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {dc});
        return dc.getLong("id");
    }

    /**
     * Inserts one version row with FEXECUTETIME set by the database to the current time; null
     * displayName or formatVer are stored as SQL nulls.
     */
    private static void version(long dcId, String isv, String product, String version, String displayName, String formatVer) {
        DB.execute(DBRoute.base, "INSERT INTO T_MC_DATACENTERVERSIONS (FDATACENTERID, FISV, FPRODUCTNUMBER, FVERSION, FDISPLAYNAME, "
                + "FFORMATVER, FEXECUTETIME) VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", new Object[] {dcId, isv, product, version, displayName, formatVer});
    }

    /**
     * Reads each row of the named grid and joins the given fields with single spaces, so an empty
     * last field still leaves a trailing space.
     */
    private static List<String> rows(HostView form, String entry, String... fields) {
        return form.getModel().getEntryEntity(entry).stream()
                .map(row -> java.util.Arrays.stream(fields).map(row::getString).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }
}
