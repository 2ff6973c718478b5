/*
 * Form plugin for a database connection record that keeps field rules in step with the chosen
 * database type and cluster flag, and tests the connection from the toolbar. The static validate
 * method is shared with the save plugin: it checks required fields, builds the address list from
 * either the cluster entry rows or the single ip and port, resolves the password, then opens a
 * test connection unless a system property turns that off for saves. Failed tests write their
 * error to the operation log, which the user notifications point to.
 */
package kd.bos.mc.resource;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.ksql.util.StringUtil;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.util.StringUtils;

/**
 * @description 数据库连接表单插件
 */
public class DbConnectionFormPlugin extends AbstractBasePlugIn {
	
    private static final String TB_MAIN = "tbmain";
    private static final String BUTTON_TEST = "bar_more";//测试连接
    private static final String BUTTON_SAVE = "bar_save";//保存

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(TB_MAIN);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The loaded password is replaced by a fixed mask, and the changed flag is cleared so the
        // mask does not count as an edit.
        getModel().setValue("password", "******");
        getModel().setDataChanged(false);
    }
    
    @Override
    public void beforeBindData(EventObject e) {
    	// In cluster mode ip and port become optional because validate then takes addresses from
    	// the entry rows; propertyChanged applies the same rule again after a type change.
    	boolean isCluster = (boolean)getModel().getValue("iscluster");
    	((TextEdit)this.getView().getControl("ip")).setMustInput(!isCluster);
    	((DecimalEdit)this.getView().getControl("port")).setMustInput(!isCluster);
    }

    @Override
    public void afterBindData(EventObject e) {
        String password = (String) getModel().getValue("password");
        if (StringUtils.isNotEmpty(password)) {
            getModel().setValue("password", Encrypters.decode(password));
        }
        
        String dbtype = (String) getModel().getValue("dbtype");
        if (StringUtils.isNotEmpty(dbtype)) {
            // The instance name field is shown and required only for database types whose MCDBType
            // says an instance must be entered.
            MCDBType mcdbType = MCDBType.getByDbName(dbtype);
            boolean mustInputInstance = mcdbType.mustInputInstance();
            getView().setVisible(mustInputInstance, "instancename");
            ((TextEdit)this.getView().getControl("instancename")).setMustInput(mustInputInstance);
        }
        
		// Clearing the changed flag after the setValue calls above keeps them from marking the
		// form as edited.
		this.getModel().setDataChanged(false);
		if(UserUtils.isGuestUser()) {
			this.getView().setVisible(Boolean.FALSE, BUTTON_SAVE);
		}
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	Object source = args.getSource();
    	if(!(source instanceof NewEntry)) {
    		return;
    	}
    	
    	// 集群地址数量上限
    	DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
    	// Adding a cluster address row is cancelled once the entry already holds 30 rows, so the
    	// entry never grows past 30 through this operation.
    	if(entries.size() >= 30){
    		this.getView().showTipNotification("集群地址数量已达上限，无法继续新增");
    		args.setCancel(true);
    	}
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!BUTTON_TEST.equals(evt.getItemKey())) {
            return;
        }
        
        // validate runs with save false, so it always attempts the live connection and never
        // writes the resolved password back; its exceptions, such as missing fields, appear as tip
        // notifications.
        try {
            DynamicObject data = getModel().getDataEntity();
            DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
            
            boolean exists = validate(data, entries, false);
            if(exists) {
            	this.getView().showSuccessNotification("连接成功");
            }else {
            	this.getView().showErrorNotification("连接失败，详情请查看MC操作日志");
            }
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("dbtype".equals(name)) {
            // Only the first change in the change set is read.
            String value = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(value)) {
                return;
            }
            MCDBType mcdbType = MCDBType.getByDbName(value);
            
            Integer port = (Integer) getModel().getValue("port");
            // A port of zero is treated as unset and filled with the type's default port, while a
            // port already entered is kept; the instance name below is always replaced by the
            // type's default.
            if (port.intValue() == 0) {
                getModel().setValue("port", mcdbType.getDbPort());
            }
            
            getModel().setValue("instancename", mcdbType.getDbInstance());
            boolean mustInputInstance = mcdbType.mustInputInstance();
            getView().setVisible(mustInputInstance, "instancename");
            TextEdit instanceEdit = (TextEdit)this.getView().getControl("instancename");
            instanceEdit.setMustInput(mustInputInstance);
            
            // Oracle labels the field as service name, every other type as instance name.
            String caption = MCDBType.ORACLE == mcdbType ? "服务名" : "实例名";
            instanceEdit.setCaption(new LocaleString(caption));
            
            boolean isCluster = (boolean)getModel().getValue("iscluster");
        	((TextEdit)this.getView().getControl("ip")).setMustInput(!isCluster);
        	((DecimalEdit)this.getView().getControl("port")).setMustInput(!isCluster);
            return;
        }
        
        if("iscluster".equals(name)) {
        	Boolean isCluster = (Boolean) e.getChangeSet()[0].getNewValue();
        	
        	String type = (String) getModel().getValue("dbtype");
        	MCDBType mcdbType = MCDBType.getByDbName(type);
        	
        	// Turning cluster mode on for a type that does not support it resets the flag to false
        	// and shows a tip naming the type.
        	if(isCluster && !mcdbType.isSupportedCluster()) {
        		getModel().setValue("iscluster", Boolean.FALSE);
        		getView().showTipNotification(String.format("类型[%s]暂不支持集群模式设置", type));
        	}
        }
    }
    
    /**
     * @abstract 校验连接
     */
    static boolean validate(DynamicObject data, DynamicObjectCollection entries, boolean save)throws Exception{
    	// A missing number is replaced by a random 16-length value and written back to the data,
    	// so the caller's entity keeps it.
    	String number = data.getString("number");
    	if (StringUtils.isEmpty(number)) {
    		number = StringUtils.randomNumber(16);
    		data.set("number", number);
    	}
    	
    	String name = StringUtils.getEmpty();
    	if(Objects.nonNull(data.get("name"))) {
    		name = ((OrmLocaleValue)data.get("name")).getLocaleValue();
    	}
    	
    	String type = data.getString("dbtype");
    	String username = data.getString("username");
    	String psd = data.getString("password");
    	String instance = data.getString("instancename");
    	boolean isCluster = data.getBoolean("iscluster");
    	
    	// Name, username and password are required in both modes; any one empty raises an
    	// exception whose message callers show to the user.
    	if (StringUtil.isEmpty(name) || StringUtil.isEmpty(username) || StringUtil.isEmpty(psd)) {
    		throw new Exception("连接信息不完整，请检查");
    	}
    	
    	// list takes the entry rows' type but starts empty; in cluster mode it copies the rows,
    	// otherwise it gets one row holding the single ip and port.
    	DynamicObjectCollection list = new DynamicObjectCollection(entries.getDynamicObjectType(), null);
    	
    	if(isCluster) {
    		if(entries.isEmpty()) {
    			throw new Exception("地址信息不能为空");
    		}
    		
    		list.addAll(entries);
    		
    		// In cluster mode an empty header ip or a zero header port is filled from the first
    		// entry row's ips and ports.
    		String ip = data.getString("ip");
    		if(StringUtils.isEmpty(ip)) {
    			data.set("ip", ((DynamicObject)entries.get(0)).get("ips"));
    		}
    		
    		int port = data.getInt("port");
    		if(port == 0) {
    			data.set("port", ((DynamicObject)entries.get(0)).get("ports"));
    		}

    	}else {
    		String ip = data.getString("ip");
    		int port = data.getInt("port");
    		if(StringUtils.isEmpty(ip) || port == 0) {
    			throw new Exception("主机和端口不能为空，请检查");
    		}
    		
    		DynamicObject single = list.addNew();	
    		single.set("ips", ip);
    		single.set("ports", port);
    	}
    	
    	// A cipher-text password on an existing record is swapped for the stored one when that is
    	// non-empty; plain text is encoded with Encrypters.encode before use.
    	if(CommonUtils.isCipherText(psd)) {//密文连接
    		Object id = data.getPkValue();
    		if(Objects.nonNull(id)) {
	    		String encryptedPwd = DbConnectionService.getPassword((Long)id);
	    		if(StringUtils.isNotEmpty(encryptedPwd)) {
	    			psd = encryptedPwd;
	    		}
    		}
    	}else {//明文连接
    		psd = Encrypters.encode(psd);
    	}
    	
    	// Setting this property to false skips the live test only when saving. The test button
    	// still connects. The resolved password is stored either way.
    	String needCheck = System.getProperty("mc_need_check_db_connection", "true");
    	if(save && !Boolean.parseBoolean(needCheck)) {
    		data.set("password", psd);
    		return true;
    	}
    		
        // The test connection uses the resolved password and every collected address; on success
        // with save true the resolved password is written back, and on failure the error text goes
        // to the operation log.
        SqlHelper sqlHelper = new SqlHelper(type, MCDBAddress.getAddresses(list), username, psd, instance);
        boolean exists = sqlHelper.dbExists(instance);
        if (exists && save) {
            data.set("password", psd);
        }else if (!exists) {
        	//日志记录
        	Tools.addLog("mc_dbconnection_entity", "测试连接", sqlHelper.getErrorMessage(instance));
        }
        
		return exists;
    }
}
