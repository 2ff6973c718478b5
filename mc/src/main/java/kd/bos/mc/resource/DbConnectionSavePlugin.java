/*
 * Save operation plugin that runs the shared connection check with save set to true before the
 * transaction, cancelling with the check's message on failure or exception, then logs the saved
 * connection name afterwards.
 */
package kd.bos.mc.resource;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.mc.utils.Tools;

/**
 * @description 数据库连接保存插件
 */
public class DbConnectionSavePlugin extends AbstractOperationServicePlugIn {
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		List<ExtendedDataEntity> forms = e.getValidExtDataEntities();
		// Only the first valid entity is checked, and only the first selected row is logged after
		// the operation.
		ExtendedDataEntity form = forms.get(0);
		try {
			DynamicObject data = form.getDataEntity();
			
			DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");

			// With save true, validate writes the resolved password into the entity when the check
			// passes or is switched off, so that is the value saved.
			boolean exists = DbConnectionFormPlugin.validate(data, entries, true);
			if (!exists) {//连接失败
				e.setCancelMessage("连接失败，详情请查看MC操作日志");
				e.setCancel(true);
			} 
		} catch (Exception ex) {
			e.setCancelMessage(ex.getMessage());
			e.setCancel(true);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
		ExtendedDataEntity selectedRow = selectedRows.get(0);
		// A missing name is formatted as the text null in the log message.
		String name = Optional.ofNullable(selectedRow.getValue("name")).map(u -> ((OrmLocaleValue) u).getLocaleValue())
				.orElse(null);
		Tools.addLog("mc_dbconnection_entity", "保存", String.format("数据库%s,保存成功", name));
	}
}
