/*
 * Imports, stores and queries tenant licenses. License text comes from uploaded files, page cache
 * JSON or the online license service, and each source turns it into a list of {sn, content} maps.
 * getLicenseByContents and updateLicense parse every content with readLicense, which rejects empty
 * content, content with no child licenses and content with any unregistered child. updateLicense
 * saves each content as a file record, then for each product license disables earlier enabled
 * licenses with the same signature and software name before saving the new one with its modules.
 * The query methods work from the enabled licenses of a signature.
 */
package kd.bos.mc.service;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;
import com.kd.tenant.license.LicenseImpl;
import com.kd.tenant.license.LicenseKBCImpl;
import com.kd.tenant.license.LicenseKBCV2Impl;
import com.kd.tenant.license.LicenseV2Impl;
import com.kd.tenant.license.ModuleLicenseInfo;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCProperties;
import kd.bos.mc.mode.Tenant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 租户许可服务：许可(mc_license_entity, 分录 entryentity 为模块)按租户特征码(signature)归属租户，
 * 许可文件(t_mc_license_file_entity)留作历史。许可内容由 com.kd.tenant.license 解析校验，校验不过的不入库。
 */
public class LicenseService {

    /**
     * Logs the status and body of refused online license requests.
     */
    private static final Logger LOGGER = LoggerBuilder.gotLogger(LicenseService.class);

    private static final String ENTITY = "mc_license_entity";
    private static final String FILE_ENTITY = "t_mc_license_file_entity";
    /**
     * Entry collection on the license entity that holds one row per licensed module.
     */
    private static final String MODULE_ENTRY = "entryentity";
    /**
     * 在线许可服务地址(公有云/ISV许可来源及许可接口)
     */
    private static final String URL_KEY = "mc.license.url";

    /**
     * 上传的许可文件(临时文件地址) -> [{sn, content}]
     */
    public static List<Map<String, Object>> getContentsByFiles(Object[] urls) throws Exception {
        // Each URL is a key into the temp file cache, and the stream is closed after each read and
        // decoded as UTF-8. sn stays null, so updateLicense later names the file after the first
        // license id.
        List<Map<String, Object>> contents = new ArrayList<>(urls.length);
        for (Object url : urls) {
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.toString())) {
                contents.add(content(null, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        return contents;
    }

    /**
     * 页面缓存中暂存的许可内容(json)
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getContentsByCaches(String contents) {
        List<Map<String, Object>> list = new ArrayList<>();
        // The string must be a JSON array of objects; each object is copied into a HashMap.
        for (Object o : JSONArray.parseArray(contents)) {
            list.add(new HashMap<>((Map<String, Object>) o));
        }
        return list;
    }

    /**
     * 公有云/ISV 许可来源：从在线许可服务取租户许可
     */
    public static List<Map<String, Object>> getContentsByPublic(Tenant tenant) throws Exception {
        // The request body carries the tenant billno, the signature and the license source value;
        // request handles the reply.
        JSONObject param = new JSONObject();
        param.put("tenant", tenant.getBillNo());
        param.put("signature", tenant.getSignature());
        param.put("source", tenant.getLicenseSource().getValue());
        return request("/license/public", param);
    }

    /**
     * 按许可序列号、CDKEY、产品实例从在线许可服务更新许可
     */
    public static List<Map<String, Object>> getContentsByApi(Tenant tenant, String sn, String cdKey, String prodInstCode)
            throws Exception {
        // sn, cdKey and prodInstCode are sent as given, including null values.
        JSONObject param = new JSONObject();
        param.put("tenant", tenant.getBillNo());
        param.put("signature", tenant.getSignature());
        param.put("sn", sn);
        param.put("cdkey", cdKey);
        param.put("prodinstcode", prodInstCode);
        return request("/license/api", param);
    }

    /**
     * Posts param as UTF-8 JSON to the configured base URL plus path with a 30-second timeout,
     * building a new HttpClient for each call.
     */
    private static List<Map<String, Object>> request(String path, JSONObject param) throws Exception {
        String url = MCProperties.get(URL_KEY);
        if (StringUtils.isEmpty(url)) {
            throw new Exception("未配置在线许可服务地址");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + path)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(param.toJSONString(), StandardCharsets.UTF_8)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status other than 200 is logged with its body and raised as an exception, so nothing
        // is parsed from a failed reply.
        if (response.statusCode() != 200) {
            LOGGER.error("license service refused, status: {}, body: {}", response.statusCode(), response.body());
            throw new Exception("在线许可服务拒绝请求(" + response.statusCode() + ")");
        }
        List<Map<String, Object>> contents = new ArrayList<>();
        // The reply must be a JSON array of objects with sn and content strings. These are mapped
        // into the same shape that the other sources produce.
        for (Object o : JSONArray.parseArray(response.body())) {
            JSONObject lic = (JSONObject) o;
            contents.add(content(lic.getString("sn"), lic.getString("content")));
        }
        return contents;
    }

    /**
     * Builds the {sn, content} map shared by every source; sn may be null.
     */
    private static Map<String, Object> content(String sn, String content) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("sn", sn);
        map.put("content", content);
        return map;
    }

    /**
     * 解析并校验许可内容，任一不通过即抛出
     */
    public static List<License> getLicenseByContents(List<Map<String, Object>> contents) throws Exception {
        // Parses every content in order and flattens all child licenses into one list. The first
        // invalid content aborts the call with its exception.
        List<License> licenses = new ArrayList<>(contents.size());
        for (Map<String, Object> content : contents) {
            licenses.addAll(readLicense((String) content.get("content")));
        }
        return licenses;
    }

    private static List<License> readLicense(String content) throws Exception {
        if (StringUtils.isEmpty(content)) {
            throw new Exception("许可文件内容为空");
        }
        String text = content.trim();
        License license;
        // The reader is chosen by the shape of the text. Text starting with "{" is JSON and picks
        // a reader by key: secretKey first, then license, otherwise the default JSON reader. Any
        // other text goes to LicenseImpl.
        if (text.startsWith("{")) {
            JSONObject json = JSONObject.parseObject(text);
            if (json.containsKey("secretKey")) {
                license = new LicenseKBCV2Impl(text);
            } else if (json.containsKey("license")) {
                license = new LicenseKBCImpl(text);
            } else {
                license = new LicenseV2Impl(text);
            }
        } else {
            license = new LicenseImpl(text);
        }
        // Parsing happens here, and the licenses returned to callers are the child product
        // licenses, not the container.
        license.readLicense();
        List<License> licenses = license.getChildren();
        // Content with no child licenses is rejected, and so is content with any unregistered
        // child, so a content yields either all of its products or none.
        if (Objects.isNull(licenses) || licenses.isEmpty()) {
            throw new Exception("许可文件不含产品许可");
        }
        for (License lic : licenses) {
            if (!lic.isRegistered()) {
                throw new Exception(String.format("许可[%s]未注册", lic.getId()));
            }
        }
        return licenses;
    }

    /**
     * 导入许可：校验通过后存许可文件，停用同产品的旧许可，存新许可及其模块
     */
    public static void updateLicense(List<Map<String, Object>> contents, Tenant tenant) throws Exception {
        // Contents are handled one at a time, and each is parsed before its file is saved. An
        // invalid content therefore stops the import before its own records are saved, but after
        // the records of earlier contents.
        for (Map<String, Object> content : contents) {
            String text = (String) content.get("content");
            List<License> licenses = readLicense(text);
            DynamicObject file = BusinessDataServiceHelper.newDynamicObject(FILE_ENTITY);
            String sn = (String) content.get("sn");
            // Without an sn, the file number falls back to the first child license id.
            file.set("number", StringUtils.isEmpty(sn) ? licenses.get(0).getId() : sn);
            file.set("content", text);
            file.set("tenantid", tenant.getId());
            file.set("createtime", new Date());
            // The file is saved first so that its generated id can be stored on each license as
            // fileid.
            SaveServiceHelper.save(new DynamicObject[]{file});
            for (License license : licenses) {
                saveLicense(license, tenant, file.getLong("id"));
            }
        }
    }

    private static void saveLicense(License license, Tenant tenant, long fileId) {
        // All earlier licenses with the same signature and software name are disabled before the
        // new one is saved. After this call, only the new license is enabled for that pair.
        DynamicObject[] olds = BusinessDataServiceHelper.load(ENTITY, "enable", new QFilter[]{
                new QFilter("signature", "=", tenant.getSignature()), new QFilter("softwarename", "=", license.getSoftwareName())});
        for (DynamicObject old : olds) {
            old.set("enable", "0");
        }
        SaveServiceHelper.save(olds);
        DynamicObject lic = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        lic.set("signature", tenant.getSignature());
        lic.set("tenantid", tenant.getId());
        lic.set("fileid", fileId);
        lic.set("productno", license.getId());
        lic.set("cdkey", license.getCdKey());
        // prodinstcode is filled from the license's getTenantId value.
        lic.set("prodinstcode", license.getTenantId());
        lic.set("softwarename", license.getSoftwareName());
        lic.set("activedate", timestamp(license.getCreateDate()));
        lic.set("expdate", timestamp(license.getExpireDate()));
        lic.set("enable", "1");
        DynamicObjectCollection modules = lic.getDynamicObjectCollection(MODULE_ENTRY);
        // Each element of getModuleDetails is cast to ModuleLicenseInfo and becomes one entry row
        // with its group, count and dates.
        for (Object o : license.getModuleDetails()) {
            ModuleLicenseInfo info = (ModuleLicenseInfo) o;
            DynamicObject module = modules.addNew();
            module.set("modulename", info.getModuleName());
            module.set("groupnumber", info.getGroupName());
            module.set("count", info.getLicenseNum());
            module.set("activedate", timestamp(info.getBeginDate()));
            module.set("expdate", timestamp(info.getEndDate()));
        }
        SaveServiceHelper.save(new DynamicObject[]{lic});
    }

    /**
     * Converts the date to a Timestamp for storage and passes null through for a missing date.
     */
    private static Timestamp timestamp(Date date) {
        return Objects.isNull(date) ? null : new Timestamp(date.getTime());
    }

    /**
     * Loads the full records (null field list) of every license with this signature whose enable
     * flag is "1"; the query methods below work from this.
     */
    private static DynamicObject[] getEnableLicenses(String signature) {
        return BusinessDataServiceHelper.load(ENTITY, null,
                new QFilter[]{new QFilter("signature", "=", signature), new QFilter("enable", "=", "1")});
    }

    /**
     * 当前许可中仍未到期的产品
     */
    public static List<String> getValidProducts(String signature, List<Map<String, Object>> contents) {
        // A product counts when any enabled license for it has an expdate after now; a null
        // expdate does not count. Names are shortened by getProductName and deduplicated in
        // first-seen order.
        Set<String> products = new LinkedHashSet<>();
        Date now = new Date();
        for (DynamicObject lic : getEnableLicenses(signature)) {
            Date expDate = lic.getDate("expdate");
            if (Objects.nonNull(expDate) && expDate.after(now)) {
                products.add(getProductName(lic.getString("softwarename")));
            }
        }
        return new ArrayList<>(products);
    }

    /**
     * 清除租户当前使用的许可
     */
    public static void disableAll(String signature) {
        // Sets enable to "0" on every enabled license of the signature and saves them all in one
        // call.
        DynamicObject[] licenses = getEnableLicenses(signature);
        for (DynamicObject lic : licenses) {
            lic.set("enable", "0");
        }
        SaveServiceHelper.save(licenses);
    }

    public static DynamicObject get4Update(long licenseId) {
        // Loads the full license record by id, or null when none exists; the display methods also
        // use it.
        return BusinessDataServiceHelper.loadSingle(licenseId, ENTITY);
    }

    /**
     * 当前使用的许可文件
     */
    public static List<Long> getFileIds(String signature) {
        List<Long> ids = new ArrayList<>();
        // Gives one file id per enabled license, so several licenses imported from one file repeat
        // that id.
        for (DynamicObject lic : getEnableLicenses(signature)) {
            ids.add(lic.getLong("fileid"));
        }
        return ids;
    }

    /**
     * 许可卡片：当前使用的许可
     */
    public static DynamicObjectCollection getMcLicenses4Entry(String signature) {
        DynamicObject[] licenses = getEnableLicenses(signature);
        // Wraps the enabled licenses in a collection built on a new DynamicObjectType named after
        // the entity, for the license card.
        DynamicObjectCollection coll = new DynamicObjectCollection(new DynamicObjectType(ENTITY), null);
        for (DynamicObject lic : licenses) {
            coll.add(lic);
        }
        return coll;
    }

    public static String getSoftwareName(DynamicObject license, long tenantId) {
        return license.getString("softwarename");
    }

    /**
     * 产品名：软件名去掉版本后缀
     */
    public static String getProductName(String softwareName) {
        // A null or empty name gives an empty string.
        if (StringUtils.isEmpty(softwareName)) {
            return StringUtils.getEmpty();
        }
        // Cuts the name at the last " V", so "Suite V5.0" gives "Suite". When " V" is missing or
        // starts the string (index 0), the whole name is returned.
        int index = softwareName.lastIndexOf(" V");
        return index > 0 ? softwareName.substring(0, index) : softwareName;
    }

    /**
     * 许可明细：许可的模块，模块未设日期时由调用方取许可日期(licactivedate, licexpdate)
     */
    public static DynamicObjectCollection getMcLicense4Display(long licenseId, int start, int limit) {
        // Result rows use a new type named after the module entry. Each row carries the license's
        // own dates as licactivedate and licexpdate beside the module dates.
        DynamicObjectType type = new DynamicObjectType(MODULE_ENTRY);
        DynamicObjectCollection coll = new DynamicObjectCollection(type, null);
        DynamicObject lic = get4Update(licenseId);
        if (Objects.isNull(lic)) {
            return coll;
        }
        DynamicObjectCollection modules = lic.getDynamicObjectCollection(MODULE_ENTRY);
        // Pages through the modules. With start 10 and limit 10 over 25 modules, rows 10 to 19 are
        // returned; a start at or past the size gives an empty collection.
        for (int i = start; i < modules.size() && i < start + limit; i++) {
            DynamicObject row = new DynamicObject(type);
            DynamicObject module = modules.get(i);
            row.set("id", module.getPkValue());
            row.set("modulename", module.get("modulename"));
            row.set("count", module.get("count"));
            row.set("activedate", module.get("activedate"));
            row.set("expdate", module.get("expdate"));
            row.set("licactivedate", lic.get("activedate"));
            row.set("licexpdate", lic.get("expdate"));
            coll.add(row);
        }
        return coll;
    }

    public static int getMcLicenseCount4Display(long licenseId) {
        // Total module count for the paged display; 0 when the license does not exist.
        DynamicObject lic = get4Update(licenseId);
        return Objects.isNull(lic) ? 0 : lic.getDynamicObjectCollection(MODULE_ENTRY).size();
    }

    /**
     * 租户当前许可中有该许可分组且未到期的模块
     */
    public static boolean hasGroupRight(long tenantId, String signature, long groupId) {
        // Turns the group id back into a number. An unknown id gives null, and the method then
        // returns false.
        String groupNumber = LicenseGroupService.getNumberById(groupId);
        Date now = new Date();
        for (DynamicObject lic : getEnableLicenses(signature)) {
            // Only licenses whose tenantid equals tenantId are checked, even when other licenses
            // share the signature.
            if (lic.getLong("tenantid") != tenantId) {
                continue;
            }
            for (DynamicObject module : lic.getDynamicObjectCollection(MODULE_ENTRY)) {
                Date expDate = module.getDate("expdate");
                // A module grants the group when its groupnumber matches and its expdate is null
                // or after now.
                if (Objects.nonNull(groupNumber) && groupNumber.equals(module.getString("groupnumber"))
                        && (Objects.isNull(expDate) || expDate.after(now))) {
                    return true;
                }
            }
        }
        return false;
    }
}
