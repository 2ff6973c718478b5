// Stand-in for the host platform's single database: on the platform an entity and the table of the same name are
// one thing. Here entities live in the in-memory store, so the schema makes such tables H2 views over this table
// function: ENTITY_ROWS('mc_machine_entity', 'FID=id,FIP=ip') gives one row per stored object, columns as mapped;
// ENTITY_ROWS('mc_environment_entity.advanceconfig', 'FID=parent.id,...') gives one row per entry row.
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

import org.h2.tools.SimpleResultSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.EntityStore;

public class StoreTables {

    public static ResultSet rows(String entity, String columns) {
        String[] mapping = columns.split(",");
        SimpleResultSet rs = new SimpleResultSet();
        for (String column : mapping) {
            rs.addColumn(column.split("=")[0].trim(), Types.VARCHAR, Integer.MAX_VALUE, 0);
        }
        String[] path = entity.split("\\.");
        for (DynamicObject parent : EntityStore.load(path[0], null)) {
            for (DynamicObject obj : path.length > 1 ? parent.getDynamicObjectCollection(path[1]) : List.of(parent)) {
                rs.addRow(row(parent, obj, mapping));
            }
        }
        return rs;
    }

    private static Object[] row(DynamicObject parent, DynamicObject obj, String[] mapping) {
        Object[] row = new Object[mapping.length];
        for (int i = 0; i < mapping.length; i++) {
            String key = mapping[i].split("=")[1].trim();
            Object v = key.startsWith("parent.") ? parent.get(key.substring(7)) : obj.get(key);
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
            row[i] = v == null ? null : v.toString();
        }
        return row;
    }
}
