/*
 * List plugin for database connections that hides the new and delete buttons for guests and in
 * view status, replaces each page row's ip column with address text built from the full records,
 * blocks deletion of connections that are in use, and logs the deleted names after a successful
 * delete.
 */
package kd.bos.mc.resource;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 数据库连接列表插件
 */
public class DbConnectionListPlugin extends AbstractListPlugin {

    private static final String BTN_NEW = "tblnew";
    private static final String BTN_DEL = "tbldel";

    @Override
    public void initialize() {
    	this.getView().setVisible(!UserUtils.isGuestUser(), BTN_NEW, BTN_DEL);
    	
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // This second setVisible overrides the first, so the buttons show only when the user is
        // not a guest and the list is not in view status.
        getView().setVisible(OperationStatus.VIEW != status && !UserUtils.isGuestUser(), BTN_NEW, BTN_DEL);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
    	//处理地址
    	DynamicObjectCollection cols = e.getPageData();
    	// All page row ids are fetched in one call and indexed by id, instead of one lookup per
    	// row.
    	Set<Object> ids = cols.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
    	DynamicObject[] dbs = DbConnectionService.getDbConnections(ids);
    	Map<Long, DynamicObject> dbMap = new HashMap<>(dbs.length);
    	for(DynamicObject db : dbs) {
    		dbMap.put(db.getLong("id"), db);
    	}
    	
		for (DynamicObject col : cols) {
			// Rows with no matching record keep their original ip value.
			long id = (long) col.getPkValue();
			DynamicObject db = dbMap.get(id);
			if(Objects.isNull(db)) {
				continue;
			}
			col.set("ip", MCDBAddress.getUrls(db));// 显示ip:port格式
		}

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	Object source = args.getSource();
    	if(source instanceof Delete) {
    		BillList bill = (BillList)getControl("billlistap");
    		ListSelectedRowCollection list = bill.getSelectedRows();
    		if(list.isEmpty()) {
    			return;
    		}
    		
    		// The first selected row found in use cancels the whole delete and stops the scan, so
    		// only that name is reported; an empty selection is left to proceed.
    		for(ListSelectedRow row : list) {
    			Long id = (Long) row.getPrimaryKeyValue();
    			if(DbConnectionService.isAlreadyUsed(id)) {
    				getView().showTipNotification(String.format("数据库[%s]已经被使用，无法删除", row.getName()));
    				args.setCancel(true);
    				break;
    			}
    		}
    	}
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		Object source = afterDoOperationEventArgs.getSource();
		if (source instanceof Delete && afterDoOperationEventArgs.getOperationResult() != null
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			Delete op = (Delete) source;
			ListSelectedRowCollection listSelectedData = op.getListSelectedData();
			StringBuilder stringBuilder = new StringBuilder();
			// Names are joined with the enumeration comma and the trailing one is removed, so rows
			// A and B give "A、B".
			for (ListSelectedRow listSelectedRow : listSelectedData) {
				stringBuilder.append(listSelectedRow.getName()).append('、');
			}
			String names = StringUtils.removeEnd(String.valueOf(stringBuilder), "、");
			Tools.addLog("mc_dbconnection_entity", "删除", String.format("数据库%s，删除成功", names));
		}
	}
}
