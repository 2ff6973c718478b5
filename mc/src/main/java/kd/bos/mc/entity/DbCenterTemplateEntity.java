/*
 * String constants for the database-split template: the entity name, the keys of template fields
 * such as number, name, enable, times, tree position (isleaf, parent, level) and status, and the
 * dbname and dbkey keys read and written on each template's source rows by the template dialog
 * plugin.
 */
package kd.bos.mc.entity;

public class DbCenterTemplateEntity {
   public static final String ENTITY_NAME = "datacenter_templat_entity";
   public static final String ID = "id";
   public static final String NUMBER = "number";
   public static final String NAME = "name";
   public static final String ENABLE = "enable";
   public static final String CREATE_TIME = "createtime";
   public static final String MODIFY_TIME = "modifytime";
   /**
    * The template dialog plugin creates new templates with this entity name, while its log entries
    * use ENTITY_NAME.
    */
   public static final String DB_RULE_ENTITY_NAME = "mc_datacenter_db_rule";
   public static final String IS_LEAF = "isleaf";
   public static final String PARENT = "parent";
   public static final String LEVEL = "level";
   public static final String STATUS = "status";
   public static final String MASTER_ID = "masterid";
   public static final String DB_NAME = "dbname";
   public static final String DB_KEY = "dbkey";
   /**
    * Name of the dialog form in which templates and their source rows are edited.
    */
   public static final String OPERATE_ENTITY_NAME = "mc_db_template_dialog";
}
