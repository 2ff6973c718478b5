/*
 * Edit form for an OLAP server entry (mc_olap_entity) that hides the stored password behind a mask
 * and tests the connection through OlapService. The mask "******", set after loading, is the
 * signal getDecodePsd relies on. While the mask is still in the field, the real password is read
 * from the database and decoded; otherwise the typed text is used as is. The toolbar test item and
 * the save operation both get the password through that method, and save is cancelled unless the
 * connection check returns true.
 */
package kd.bos.mc.resource;

import java.io.IOException;
import java.util.EventObject;
import java.util.Objects;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.OlapService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class OlapFormPlugin extends AbstractBasePlugIn {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(OlapFormPlugin.class);
    private static final String BAR_MORE = "bar_more";

    @Override
    public void afterLoadData(EventObject e) {
        // Clearing the changed flag keeps the mask from marking the form as modified.
        this.getModel().setValue("password", "******");
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied record has no stored row of its own, so the mask is cleared; otherwise
        // getDecodePsd would look up the copy's id.
        this.getModel().setValue("password", null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("ip".equals(name)) {
            String value = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(value)) {
                return;
            }
        }
        if ("password".equals(name)) {
            String value = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(value)) {
                return;
            }
            //密码长度
            if (value.length() > 50) {
                // This only shows a notification; the value stays in the model and saving is not
                // blocked here.
                this.getView().showErrorNotification("密码长度不可超过50个字符。");
            }
        }
    }

    /**
     * 校验连接
     */
    private boolean checkConnect(String ip, String port, String username, String psd) throws IOException {
        // Returns false without contacting the server when any of the four values is null or
        // empty.
        if (StringUtils.isAnyEmpty(ip, port, username, psd)) {
            return false;
        }
        return OlapService.checkIsOnline(ip, port, username, psd);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (BAR_MORE.equals(evt.getItemKey())) {
            String name = Optional.ofNullable(this.getModel().getValue("name")).map(u -> ((OrmLocaleValue) u).getLocaleValue()).orElse(null);
            String number = (String) this.getModel().getValue("number");
            String ip = (String) this.getModel().getValue("ip");
            String port = String.valueOf(this.getModel().getValue("port"));
            String userName = (String) this.getModel().getValue("username");
            String psd = this.getDecodePsd();
            // 校验必填项
            if (StringUtils.isAnyEmpty(name, number, ip, userName, psd, port)) {
                this.getView().showErrorNotification("请填写表单必选项。");
                return;
            }
            try {
                // A false result and a thrown exception both end in an error notification; only
                // the exception is logged.
                if (OlapService.checkIsOnline(ip, port, userName, psd)) {
                    this.getView().showSuccessNotification("连接成功。");
                } else {
                    this.getView().showErrorNotification("连接失败。");
                }
            } catch (Exception e) {
                //日志详情
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                this.getView().showErrorNotification("连接失败，详情请查看相关日志。");
            }


        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Save) {
            String ip = (String) this.getModel().getValue("ip");
            String port = String.valueOf(this.getModel().getValue("port"));
            String userName = (String) this.getModel().getValue("username");
            String psd = this.getDecodePsd();
            try {
                // Save goes ahead only when checkConnect returns true; a missing field also
                // cancels it, with the same message as a refused connection.
                if (!checkConnect(ip, port, userName, psd)) {
                    args.setCancel(true);
                    this.getView().showErrorNotification("连接失败，请填写正确的连接信息。");
                }
            } catch (Exception e) {
                args.setCancel(true);
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                this.getView().showErrorNotification("连接失败，详情请查看相关日志。");
            }
        }

    }

    private String getDecodePsd() {
        String pagePsd = (String) this.getModel().getValue("password");
        if ("******".equals(pagePsd)) {
            //编辑更新密码需要从数据库获取
            Object pageId = this.getModel().getDataEntity().getPkValue();
            DynamicObject object = QueryServiceHelper.queryOne("mc_olap_entity", "password", new QFilter[]{new QFilter("id", "=", pageId)});
            // A missing stored row gives "", which checkConnect and the required-field check treat
            // as empty.
            if (Objects.isNull(object)) {
                return "";
            }
            String queryPsd = object.getString("password");
            return Encrypters.decode(queryPsd);
        } else {
            return pagePsd;
        }
    }

}
