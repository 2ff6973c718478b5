// Stand-in for the host platform's form metadata: reads forms/<formId>.json from the class path.
// Format (plain JSON, every key optional):
//   {"entity": "mc_redis_entity",                       entity saved by the form (default: the form id)
//    "fields": {"name": "multilang", "port": "int", "zookeeper": "basedata:mc_zookeeper_entity"},
//    "defaults": {"enable": "1"},                         values a new record starts with
//    "listFilters": [["enable", "!=", "0"]],               filters of the entity's list
//    "entries": {"entryentity": {"ips": "text", "ports": "int"}},
//    "plugins": ["kd.bos.mc.resource.RedisFormPlugin"],   form plug-ins
//    "listPlugins": ["..."],                             list plug-ins (the entity's list form)
//    "operations": {"save": ["kd.bos.mc.resource.RedisSavePlugin"], "delete": [],      op key: its plug-ins, the
//                   "test": {"type": "donothing"}, "newentry": {"entry": "entryentity"}},   type defaults to the key
//    "controls": {"bar_save": "BarItem:save", ...}     a bar item that runs an operation when clicked
//    "controls": {"bar_test": "Button", "ip": "TextEdit"}}
// Control types: Control, Button, Toolbar, BarItem[:op], EntryGrid, CardEntry, TreeView, Tab, BillList, TextEdit,
// DecimalEdit, LargeTextEdit, BasedataEdit, ComboEdit, FieldEdit, ProgressBar.
// Field kinds: text, multilang, int, long, decimal, boolean, date, basedata:<entity>, mulbasedata:<entity>, any.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FormMeta {

    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    public final String formId;
    public final String entity;
    public final DynamicObjectType type;
    public final List<String> plugins = new ArrayList<>();
    public final List<String> listPlugins = new ArrayList<>();
    public final Map<String, List<String>> operations = new LinkedHashMap<>();
    public final Map<String, String> operationTypes = new LinkedHashMap<>();
    public final Map<String, String> operationEntries = new LinkedHashMap<>();
    public final Map<String, String> controls = new LinkedHashMap<>();
    public final List<JSONArray> listFilters = new ArrayList<>();

    private FormMeta(String formId, JSONObject json) {
        this.formId = formId;
        this.entity = json.getString("entity") == null ? formId : json.getString("entity");
        this.type = new DynamicObjectType(entity);
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((k, v) -> type.addProperty(property(k, v.toString(), null)));
        }
        JSONObject defaults = json.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((k, v) -> type.getProperty(k).setDefaultValue(v));
        }
        JSONArray filters = json.getJSONArray("listFilters");
        if (filters != null) {
            filters.forEach(f -> listFilters.add((JSONArray) f));
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((k, v) -> {
                DynamicObjectType rowType = new DynamicObjectType(k);
                rowType.addProperty(new DynamicProperty("seq", "int", null, null));
                ((JSONObject) v).forEach((f, kind) -> rowType.addProperty(property(f, kind.toString(), null)));
                type.addProperty(new DynamicProperty(k, "entry", null, rowType));
            });
        }
        addAll(plugins, json.getJSONArray("plugins"));
        addAll(listPlugins, json.getJSONArray("listPlugins"));
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            ops.forEach((k, v) -> {
                JSONObject op = v instanceof JSONObject ? (JSONObject) v : new JSONObject();
                addAll(operations.computeIfAbsent(k, x -> new ArrayList<>()), v instanceof JSONArray ? (JSONArray) v : op.getJSONArray("plugins"));
                operationTypes.put(k, op.getString("type") == null ? k : op.getString("type"));
                operationEntries.put(k, op.getString("entry"));
            });
        }
        JSONObject ctl = json.getJSONObject("controls");
        if (ctl != null) {
            ctl.forEach((k, v) -> controls.put(k, v.toString()));
        }
    }

    private static DynamicProperty property(String key, String spec, DynamicObjectType rowType) {
        int colon = spec.indexOf(':');
        String kind = colon < 0 ? spec : spec.substring(0, colon);
        String ref = colon < 0 ? null : spec.substring(colon + 1);
        if ("combo".equals(kind)) {
            kind = "text";
        }
        if ("mulbasedata".equals(kind)) {
            rowType = new DynamicObjectType(key);
            rowType.addProperty(new DynamicProperty("fbasedataid", "basedata", ref, null));
        }
        return new DynamicProperty(key, kind, ref, rowType);
    }

    private static void addAll(List<String> to, JSONArray from) {
        if (from != null) {
            from.forEach(x -> to.add(x.toString()));
        }
    }

    /** The metadata of a form, or null when no file ships for it. */
    public static FormMeta get(String formId) {
        FormMeta meta = CACHE.get(formId);
        if (meta == null) {
            try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
                if (in == null) {
                    return null;
                }
                meta = new FormMeta(formId, JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(formId, meta);
        }
        return meta;
    }

    /** The type of an entity: the fields of its form, or an open type when no form ships for it. */
    public static DynamicObjectType entityType(String entity) {
        FormMeta meta = get(entity);
        if (meta != null && !meta.entity.equals(entity)) {
            meta = get(meta.entity);
        }
        return meta == null ? CACHE_OPEN.computeIfAbsent(entity, DynamicObjectType::new) : meta.type;
    }

    private static final Map<String, DynamicObjectType> CACHE_OPEN = new ConcurrentHashMap<>();
}
