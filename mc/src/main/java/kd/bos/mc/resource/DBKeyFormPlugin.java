/*
 * Form plugin that saves a database-split key record from its own toolbar: guests get neither the
 * save button nor the click listener, and the save path validates the number, rejects duplicates,
 * creates or updates the mc_dbkey_entity row, logs it, refreshes the parent view and closes the
 * form.
 */
package kd.bos.mc.resource;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @abstract 分库标识表单插件
 */
public class DBKeyFormPlugin extends AbstractFormPlugin {
	
	private static final String BAR_SAVE = "bar_save";//保存

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setVisible(!UserUtils.isGuestUser(), BAR_SAVE);
	}
	
	@Override
	public void registerListener(EventObject e) {
		if(!UserUtils.isGuestUser()) {
			this.addItemClickListeners("tbmain");
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		
		if(!BAR_SAVE.equals(evt.getItemKey())) {
			return;
		}
		
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String number = dataEntity.getString("number");
		String name = dataEntity.getString("name");
		
		// A blank number or name ends the save silently, with no notification shown.
		if(StringUtils.isBlank(number) || StringUtils.isBlank(name)) {
			return;
		}
		
		// The pattern needs at least two characters, the first a letter, underscore, dollar sign
		// or period; for example "a1" passes, while "1a" and the single "a" fail.
		if(!Tools.validateValue(number, "^[A-Za-z_$.]+[A-Za-z_$.\\d]+$")) {
			this.getView().showErrorNotification("分库标识只能由数字，字母(Aa-Zz)，_（下划线），.（英文句号）和$组成,且不能以数字开头");
			return;
		}
		
		long id = dataEntity.getLong("id");
		if(DbKeyService.isExistNumber(number, id)) {
			getView().showErrorNotification(String.format("分库标识[%s]已存在", number));
			return;
		}
		
		Date now = new Date();
		// No stored row for this id means a new record, so a fresh entity is created; createtime
		// is set only while still empty, so later edits keep the first save time.
		DynamicObject data = DbKeyService.getById(id);
		if(Objects.isNull(data)) {
			data = BusinessDataServiceHelper.newDynamicObject("mc_dbkey_entity");
		}
		
		if(Objects.isNull(data.get("createtime"))) {
			data.set("createtime", now);
		} 
		
		data.set("number", number);
		data.set("name", this.getModel().getValue("name"));
		data.set("modifytime", now);
		
		// Every save sets status C and enable 1, whatever values the record held before.
		data.set("status", "C");
		data.set("enable", "1");
		
		SaveServiceHelper.save(new DynamicObject[]{data});
		Tools.addLog("mc_dbkey_entity", "保存", String.format("编辑分库标识【%s】", number));
		
		IFormView parentView = this.getView().getParentView();
		if(Objects.nonNull(parentView)) {
			parentView.showSuccessNotification("保存分库标识成功");
			parentView.updateView();
			
			this.getView().sendFormAction(parentView);
		}
		
		// Clearing the changed flag before closing keeps the form from treating the saved values
		// as unsaved edits.
		this.getModel().setDataChanged(false);
		this.getView().close();
	}
}
