/*
 * Reads and writes rows of common_conf_entity, which form a tree of configuration nodes and
 * leaves. Each row stores its parent's id as text (root_id at the top level), an isleaf flag, and
 * a path built from its ancestors' numbers. Lookups query by number, id or parent; getNodeById and
 * countLevel walk up the parent chain, and deleteNode walks down it. The import save turns flat
 * leaf records into a nested map through setChildren, then writes that map top-down in a new
 * transaction so each node is saved before the rows that need its id. saveKmsConfig updates or
 * adds leaves under one parent.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.entity.CommonConfEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

public class CommonConfService {

    /**
     * Keys of the nested map built by setChildren: the node's own record, its leaf records, and
     * its child numbers in first-seen order; every other key is a child number mapping to that
     * child's map.
     */
    private static final String KEY_NODE_DATA = "node_data";
    private static final String KEY_LEAVES_DATA = "leaves_data";
    private static final String KEY_CHILDREN_NUMBERS = "children_numbers";

    public static final int MAX_NODE_LEVEL = 9;

    /**
     * Path of the top-level nodes; a child's path is its parent's path plus "/" and the parent's
     * number, e.g. "/root/a" under node a.
     */
    private static final String ROOT_PATH = "/root";

    /**
     * Loads the row with every CommonConfEntity field, matching the number anywhere in the tree.
     */
    public static DynamicObject getByNumber(String number) {
        return BusinessDataServiceHelper.loadSingle("common_conf_entity",
                EntityUtils.getAllFieldStr(CommonConfEntity.class),
                new QFilter[]{new QFilter("number", "=", number)});
    }

    public static DynamicObject getOtherSame(String number, boolean isLeaf,
                                             long selfId, String parentId) {
        // The nearest ancestor node numbered prop bounds the search; when there is none, null is
        // returned without querying.
        DynamicObject prop = getNodeById("prop", parentId);
        if (Objects.isNull(prop)) {
            return null;
        }
        String path = prop.getString("path");

        DynamicObjectCollection configs = QueryServiceHelper.query("common_conf_entity",
                "id,parent,path",
                new QFilter[]{
                        new QFilter("number", "=", number),
                        new QFilter("isleaf", "=", isLeaf),
                        new QFilter("id", "!=", selfId)
                });
        if (configs.isEmpty()) {
            return null;
        }

        for (DynamicObject cf : configs) {
            String leafPath = cf.getString("path");
            // Appending "/" stops a prefix from matching a longer number: with path /root/a, rows
            // at /root/a and /root/a/prop match, but /root/ab does not.
            if (leafPath.equals(path) || leafPath.startsWith(path + "/")) {
                // 存在其他相同节点相同配置
                return cf;
            }
        }

        return null;
    }

    /**
     * Walks up the parent chain and skips leaves. Returns null when a row is missing or its parent
     * is not numeric, so a match whose parent is "root_id" is never returned. A parentId that is
     * not numeric gives null as well.
     */
    private static DynamicObject getNodeById(String nodeNumber, String parentId) {
        if (!StringUtils.isNumeric(parentId)) {
            return null;
        }
        DynamicObject data = QueryServiceHelper.queryOne("common_conf_entity",
                "id,parent,number,isleaf,path",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(parentId))});

        if (Objects.isNull(data)) {
            return null;
        }
        String parent = data.getString("parent");
        if (!StringUtils.isNumeric(parent)) {
            return null;
        }

        if (data.getBoolean("isleaf")) {
            return getNodeById(nodeNumber, data.getString("parent"));
        }

        if (nodeNumber.equals(data.getString("number"))) {
            return data;

        }
        return getNodeById(nodeNumber, data.getString("parent"));
    }

    public static DynamicObjectCollection getLeaves(String nodeId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("isleaf", "=", true));
        // With an empty nodeId, leaves from the whole tree are returned.
        if (StringUtils.isNotEmpty(nodeId)) {
            filters.add(new QFilter("parent", "=", nodeId));
        }

        return QueryServiceHelper.query("common_conf_entity",
                "id,number,name,value,parent,inheritnature,isencrypt,mcuse",
                filters.toArray(new QFilter[0]));
    }

    public static DynamicObjectCollection get4Export(String nodeId) {
        List<QFilter> filters = new ArrayList<>();
        // Unlike getLeaves, nodes are included and isleaf is selected so callers can tell them
        // apart; an empty nodeId exports every row.
        if (StringUtils.isNotEmpty(nodeId)) {
            filters.add(new QFilter("parent", "=", nodeId));
        }

        return QueryServiceHelper.query("common_conf_entity",
                "id,number,name,value,parent,inheritnature,isencrypt,mcuse,isleaf",
                filters.toArray(new QFilter[0]));
    }

    public static long getIdByParentAndNumber(String parent, String number) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("parent", "=", parent));
        // With an empty number, any child of the parent may come back; 0 means no row matched.
        if (StringUtils.isNotEmpty(number)) {
            filters.add(new QFilter("number", "=", number));
        }

        DynamicObject data = QueryServiceHelper.queryOne("common_conf_entity",
                "id", filters.toArray(new QFilter[0]));
        if (Objects.isNull(data)) {
            return 0L;
        }

        return data.getLong("id");
    }

    /**
     * 通过number查询value
     *
     * @param number key
     * @return value
     */
    public static String getValueByNumber(String number) {
        // Falls back to the empty string, so a missing number and an empty value look the same to
        // callers.
        return getValueByNumber(number, StringUtils.getEmpty());
    }

    public static String getValueByNumber(String number, String defaultValue) {
        // Matches by number alone, whatever the parent or isleaf.
        DynamicObject data = QueryServiceHelper.queryOne("common_conf_entity",
                "value", new QFilter[]{
                        new QFilter("number", "=", number)
                });
        if (Objects.isNull(data)) {
            return defaultValue;
        } else {
            return data.getString("value");
        }
    }

    public static DynamicObjectCollection getValuesByParentNumber(String number) {
        DynamicObject parent = QueryServiceHelper.queryOne("common_conf_entity",
                "id", new QFilter[]{
                        new QFilter("number", "=", number)
                });
        if (Objects.isNull(parent)) {
            // An unknown number yields an empty collection rather than null, so callers can
            // iterate directly.
            return new DynamicObjectCollection();
        }

        long parentId = parent.getLong("id");
        // Returns direct children only, nodes and leaves alike.
        return QueryServiceHelper.query("common_conf_entity",
                "number,value",
                new QFilter[]{
                        new QFilter("parent", "=", parentId)
                });
    }

    public static DynamicObject getNode(long nodeId) {
        return QueryServiceHelper.queryOne("common_conf_entity",
                "number,parent,path",
                new QFilter[]{new QFilter("id", "=", nodeId)});
    }

    public static DynamicObject[] getAll() {
        return BusinessDataServiceHelper.load("common_conf_entity",
                "id,number,parent,isleaf,path", null);
    }

    public static DynamicObjectCollection getNodes(Set<Long> nodeIds) {
        return QueryServiceHelper.query("common_conf_entity",
                "id,number,parent",
                new QFilter[]{new QFilter("id", "in", nodeIds)});
    }

    public static void deleteNode(long nodeId) {
        DeleteServiceHelper.delete("common_conf_entity",
                new QFilter[]{new QFilter("id", "=", nodeId)});

        // Children are found through the parent column holding this id as text, so deleting this
        // row first does not hide them; each child then removes its own subtree, depth first.
        DynamicObjectCollection children = QueryServiceHelper.query("common_conf_entity",
                "id",
                new QFilter[]{new QFilter("parent", "=", String.valueOf(nodeId))});

        if (!children.isEmpty()) {
            for (DynamicObject o : children) {
                deleteNode(o.getLong("id"));
            }
        }
    }

    public static void deleteLeaves(Set<Long> nodeIds) {
        // Removes only the listed rows; unlike deleteNode, it does not descend to their children.
        DeleteServiceHelper.delete("common_conf_entity",
                new QFilter[]{new QFilter("id", "in", nodeIds)});
    }

    public static void saveKmsConfig(Map<String, Object> configs, long parentId) {
        Date now = new Date();
        // Loads every child of parentId, nodes included, with all fields so saving keeps the other
        // columns.
        DynamicObject[] rs4Update = BusinessDataServiceHelper.load("common_conf_entity",
                EntityUtils.getAllFieldStr(CommonConfEntity.class),
                new QFilter[]{new QFilter("parent", "=", parentId)});
        for (DynamicObject data : rs4Update) {
            String number = data.getString("number");
            // Only non-null values update a row, and each matched entry is removed from configs,
            // which changes the caller's map; e.g. configs a=1, b=2 with an existing row a updates
            // a and leaves b to be inserted.
            if (Objects.nonNull(configs.get(number))) {
                data.set("value", configs.remove(number));
                data.set("modifytime", now);
            }
        }
        // Saves all loaded rows, changed or not.
        SaveServiceHelper.save(rs4Update);

        Set<Map.Entry<String, Object>> entries = configs.entrySet();
        List<DynamicObject> rs4Save = new ArrayList<>(entries.size());
        // Each entry still in configs becomes a new enabled leaf whose name equals its number,
        // with mcuse 1 and inheritnature 2.
        for (Map.Entry<String, Object> entry : entries) {
            DynamicObject data = BusinessDataServiceHelper
                    .newDynamicObject("common_conf_entity");
            data.set("number", entry.getKey());
            data.set("name", entry.getKey());
            data.set("value", entry.getValue());
            data.set("isleaf", true);
            data.set("parent", parentId);
            data.set("mcuse", "1");
            data.set("inheritnature", 2);
            data.set("createtime", now);
            data.set("modifytime", now);
            data.set("status", "C");

            data.set("enable", "1");

            rs4Save.add(data);
        }

        SaveServiceHelper.save(rs4Save.toArray(new DynamicObject[0]));
    }

    public static int getLevel(String id) {
        // Both root_id and an empty id count as level 1, the same as a top-level node.
        if ("root_id".equals(id) || StringUtils.isEmpty(id)) {
            return 1;
        }
        String selectedFields = "id,parent";
        // Uses the cached id and parent of all rows, so walking up needs no query per level.
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper
                .loadFromCache("common_conf_entity", selectedFields, null);
        // An id that is neither empty, root_id nor numeric makes Long.parseLong throw
        // NumberFormatException.
        return countLevel(cache, Long.parseLong(id));
    }

    private static int countLevel(Map<Object, DynamicObject> cache, long currId) {
        // Example: a node under root_id is level 1, its child is level 2, and a leaf under that
        // child is level 3; an id missing from the cache counts as 1.
        DynamicObject object = cache.get(currId);
        if (object != null) {
            String pid = object.getString("parent");
            if ("root_id".equals(pid)) {
                return 1;
            }
            return countLevel(cache, Long.parseLong(pid)) + 1;
        } else {
            return 1;
        }
    }

    public static void save(List<Map<String, String>> data) {
        // An empty list saves nothing and opens no transaction.
        if (data.isEmpty()) {
            return;
        }

        Map<String, Object> tree = new LinkedHashMap<>();
        for (Map<String, String> d : data) {
            // Strips the first /root and one following slash, so /root/a/b becomes a/b; a record
            // whose parent is /root itself ends up empty and is skipped, so no leaf is imported at
            // the top level.
            String path = d.get("parent").replaceFirst("/root([/]?)", StringUtils.getEmpty());
            if (StringUtils.isEmpty(path)) {
                continue;
            }

            // Example: a record with parent /root/a/b creates or reuses nodes a and b in the map
            // and is added to b's leaves.
            setChildren(tree, path.split("/"), d);
        }

        // All rows are written in one new transaction; any failure marks it for rollback and is
        // rethrown, so a partial import is not committed.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // The top-level map holds only children, so their rows get parent root_id and path
                // /root.
                save(tree, "root_id", ROOT_PATH);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    private static void save(Map<String, Object> tree, String parent, String path) {
        Date now = new Date();
        // Removing both keys leaves only child entries and children_numbers, so a map that is
        // empty afterwards means this subtree has no children; the map is consumed by the walk.
        Object nodeObj = tree.remove(KEY_NODE_DATA);
        Object leafObj = tree.remove(KEY_LEAVES_DATA);
        boolean last = tree.isEmpty();
        if (Objects.nonNull(nodeObj)) {
            @SuppressWarnings("unchecked")
            Map<String, String> data = (Map<String, String>) nodeObj;
            DynamicObject dy = getSaveConfig(data, parent, path, false, now);
            SaveServiceHelper.save(new DynamicObject[]{dy});
            // The saved node's id becomes the parent of its leaves and children, which is why the
            // node is saved before them; its number extends their path, so node a saved at /root
            // gives them /root/a.
            parent = dy.getString("id");
            path = path + "/" + dy.getString("number");
        }

        if (Objects.nonNull(leafObj)) {
            @SuppressWarnings("unchecked")
            List<Map<String, String>> dataList = (List<Map<String, String>>) leafObj;

            List<DynamicObject> data4Save = new ArrayList<>(dataList.size());
            for (Map<String, String> data : dataList) {
                data4Save.add(getSaveConfig(data, parent, path, true, now));
            }
            // All leaves of one node are written in a single save call.
            SaveServiceHelper.save(data4Save.toArray(new DynamicObject[0]));
        }

        if (last) {
            return;
        }

        List<Object> childrenNumbers = (List<Object>) tree.get(KEY_CHILDREN_NUMBERS);
        // Children are visited in children_numbers order, which is the order their numbers first
        // appeared in the input.
        for (Object number : childrenNumbers) {
            Object val = tree.get(number.toString());
            @SuppressWarnings("unchecked")
            Map<String, Object> child = (Map<String, Object>) val;
            save(child, parent, path);
        }
    }

    private static DynamicObject getSaveConfig(Map<String, String> data, String parent, String path,
                                               boolean isLeaf, Date now) {

        DynamicObject dy = BusinessDataServiceHelper
                .newDynamicObject("common_conf_entity");
        // Field values are copied from the import record; isleaf comes from the caller, and every
        // new row gets status C and enable 1.
        dy.set("number", data.get("number"));
        dy.set("name", data.get("name"));
        dy.set("value", data.get("value"));
        dy.set("inheritnature", data.get("inheritnature"));
        dy.set("isencrypt", data.get("isencrypt"));
        dy.set("isleaf", isLeaf);
        dy.set("parent", parent);
        dy.set("path", path);
        dy.set("status", "C");
        dy.set("createtime", now);
        dy.set("modifytime", now);
        dy.set("enable", "1");
        return dy;
    }

    private static void setChildren(Map<String, Object> tree, Object[] numbers, Map<String,
            String> data) {
        // Recursion ends once every path segment is used up.
        if (numbers.length == 0) {
            return;
        }

        String number = (String) numbers[0];
        Object child = tree.get(number);
        // A segment seen for the first time gets a node record from getParentData and is appended
        // to children_numbers; a repeated segment reuses its map, so records sharing a path share
        // one node.
        if (Objects.isNull(child)) {
            child = new HashMap<>();
            ((Map) child).put(KEY_NODE_DATA, getParentData(number));
            tree.put(number, child);

            Object o2 = tree.get(KEY_CHILDREN_NUMBERS);
            if (Objects.isNull(o2)) {
                o2 = new ArrayList<>();
                tree.put(KEY_CHILDREN_NUMBERS, o2);
            }
            ((List) o2).add(number);
        }

        // Only at the last segment is the record attached, which makes it a leaf of the deepest
        // node in its path.
        if (numbers.length == 1) {
            @SuppressWarnings("unchecked")
            List<Map<String, String>> leaves = (List<Map<String, String>>) ((Map) child)
                    .get(KEY_LEAVES_DATA);
            if (Objects.isNull(leaves)) {
                leaves = new ArrayList<>();
                ((Map) child).put(KEY_LEAVES_DATA, leaves);
            }

            leaves.add(data);
        }

        // ArrayUtils.remove returns a new array without the first element, so the caller's array
        // stays as it was.
        setChildren((Map<String, Object>) child, ArrayUtils.remove(numbers, 0), data);
    }

    private static Map<String, String> getParentData(String number) {
        // A node made only from a path segment uses the segment as both name and number, with an
        // empty value, inheritnature 2 and isencrypt 0.
        Map<String, String> map = new HashMap<>();
        map.put("name", number);
        map.put("number", number);
        map.put("value", StringUtils.getEmpty());
        map.put("inheritnature", "2");
        map.put("isencrypt", "0");

        return map;
    }
}
