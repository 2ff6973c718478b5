/*
 * Guards the OLAP server list. It hides the new and delete buttons from guest users and cancels a
 * delete when OlapService.isUsed reports a selected record as in use. After a successful delete it
 * writes an operation log naming the focused row.
 */
package kd.bos.mc.resource;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.service.OlapService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;

public class OlapListPlugin extends AbstractListPlugin {
    private static final String BUTTON_DEL = "tbldel";
    private static final String BILL_LIST = "billlistap";

    @Override
    public void initialize() {
        // 访客不可进行新增和删除操作
        this.getView().setVisible(!UserUtils.isGuestUser(), "tblnew", BUTTON_DEL);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // 删除
        if (source instanceof Delete) {
            BillList bill = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = bill.getSelectedRows();
            if (list.isEmpty()) {
                return;
            }
            // The loop stops at the first row reported in use and cancels the whole delete, so no
            // selected row is removed even if the others are free.
            for (ListSelectedRow row : list) {
                Long id = (Long) row.getPrimaryKeyValue();
                boolean status = OlapService.isUsed(id);
                if (status) {
                    this.getView().showTipNotification(String.format("多维数据库[%s]已经被使用，无法删除", row.getName()));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        Object source = afterDoOperationEventArgs.getSource();
        if(source instanceof Delete && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            Delete op = (Delete) source;
            ListSelectedRow focusRow = op.getListFocusRow();
            // Only the focused row's name is logged, not every deleted row; when there is no focus
            // row, nothing is logged.
            if (focusRow != null) {
                String name = focusRow.getName();
                Tools.addLog("mc_olap_entity","删除",String.format("多维数据库%s，删除成功",name));
            }
        }
    }
}
