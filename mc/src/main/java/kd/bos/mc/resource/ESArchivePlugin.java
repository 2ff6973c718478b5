/*
 * Dialog plugin that edits one archive setting passed as JSON: afterBindData fills number, name,
 * desc and es from the custom parameter data using the keys key, name, desc and esCluster, and
 * saving builds the same JSON with the selected ES cluster's primary key, returns it to the parent
 * and closes.
 */
package kd.bos.mc.resource;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;

public class ESArchivePlugin extends AbstractBasePlugIn {

	private static final String BTN_SAVE = "bar_save";

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners("tbmain");
	}

	@Override
	public void afterBindData(EventObject e) {
		Object data = this.getView().getFormShowParameter().getCustomParam("data");
		// Without a data parameter the fields keep their defaults.
		if (Objects.isNull(data)) {
			return;
		}

		JSONObject json = JSONObject.parseObject(data.toString());
		this.getModel().setValue("number", json.get("key"));
		this.getModel().setValue("name", json.get("name"));
		this.getModel().setValue("desc", json.get("desc"));
		this.getModel().setValue("es", json.get("esCluster"));

		// Clearing the changed flag keeps the prefilled values from counting as edits.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if (!evt.getItemKey().equals(BTN_SAVE)) {
			return;
		}

		try {
			send2Parent();
		} catch (Exception e) {
			// Any exception from building or returning the data becomes a tip notification, and
			// the dialog stays open.
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * @abstract 归档-保存信息并返回父页面
	 */
	private void send2Parent() {
		DynamicObject data = this.getModel().getDataEntity();
		JSONObject json = new JSONObject();
		json.put("key", data.getString("number"));
		json.put("name", data.getString("name"));
		json.put("desc", data.getString("desc"));

		DynamicObject es = data.getDynamicObject("es");
		// An unselected es is reported here, so nothing is returned to the parent.
		if (es == null) {
			this.getView().showTipNotification("请选择ES集群");
			return;
		}
		// The cluster is returned as its primary key only, matching the esCluster key read back in
		// afterBindData.
		json.put("esCluster", es.getPkValue());
		this.getModel().setDataChanged(false);

		this.getView().returnDataToParent(json);
		this.getView().close();
	}

}
