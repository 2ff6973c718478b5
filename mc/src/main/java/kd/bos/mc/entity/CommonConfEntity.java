package kd.bos.mc.entity;

/**
 * Field keys of the common configuration tree. parent holds the parent id as a string, or
 * "root_id" for top-level nodes.
 */
public class CommonConfEntity {
   public static final String ENTITY_NAME = "common_conf_entity";
   public static final String ID = "id";
   public static final String NUMBER = "number";
   public static final String NAME = "name";
   public static final String VALUE = "value";
   public static final String PARENT = "parent";
   public static final String PATH = "path";
   public static final String IS_LEAF = "isleaf";
   public static final String INHERIT_NATURE = "inheritnature";
   public static final String IS_ENCRYPT = "isencrypt";
   public static final String MC_USE = "mcuse";
   public static final String STATUS = "status";
   public static final String ENABLE = "enable";
   public static final String CREATE_TIME = "createtime";
   public static final String MODIFY_TIME = "modifytime";
}
