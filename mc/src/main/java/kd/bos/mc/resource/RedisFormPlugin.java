/*
 * Edit form for a Redis connection entry that sets required fields by the chosen mode and tests
 * the connection before saving. afterBindData and each change of "mode" call setMustInput. The
 * test button and the save operation both call connectionCheck, which builds a connection string
 * from the model with RedisConnectionComposer, opens a RedisClient and closes it in a finally
 * block. Save is cancelled whenever that check returns false, and each outcome is shown as a
 * notification.
 */
package kd.bos.mc.resource;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.redis.RedisClient;
import kd.bos.mc.utils.redis.RedisConnectionComposer;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import redis.clients.jedis.exceptions.JedisDataException;

public class RedisFormPlugin extends AbstractFormPlugin {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(RedisFormPlugin.class);

    @Override
    public void registerListener(final EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(final EventObject e) {
        // Applies the required fields for the loaded mode, since propertyChanged only reacts to
        // later edits of mode.
        this.setMustInput();
        final String password = (String) this.getModel().getValue("password");
        if (StringUtils.isNotEmpty(password)) {
            // An empty stored password stays empty, so the mask appears only when a password
            // exists.
            this.getModel().setValue("password", "******");
            // password is ******, not changed
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        final Object source = args.getSource();
        if (source instanceof Save) {
            if (!this.connectionCheck()) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        if ("bar_test".equals(evt.getItemKey())) {
            this.connectionCheck();
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        if ("mode".equals(e.getProperty().getName())) {
            this.setMustInput();
        }
    }

    private boolean connectionCheck() {
        // Stays false on every failure path; only a completed testConnect sets it.
        boolean status = false;
        final String name = Optional
                .ofNullable(getModel().getValue("name"))
                .map(u -> ((OrmLocaleValue) u).getLocaleValue())
                .orElse(null);
        final String mode = (String) getModel().getValue("mode");
        RedisClient client = null;

        // Checked before any client is created, so no connection is attempted without a name and a
        // mode.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(mode)) {
            this.getView().showErrorNotification("请输入表单必填项");
            return false;
        }
        try {
            // If composing the string or creating the client throws, client is still null when the
            // finally block runs.
            final String connection = RedisConnectionComposer.getConnection(getModel());
            client = new RedisClient(connection);
            client.testConnect();
            this.getView().showSuccessNotification("连接成功");
            status = true;
        } catch (final JedisDataException jde) {
            LOGGER.error("redis测试连接失败", jde);
            // The Redis error text picks the message: an authentication error, a server with
            // cluster support disabled, or anything else, such as a wrong address.
            if (isNoAuthMessage(jde.getMessage())) {
                this.getView().showErrorNotification("认证失败，密码为空或密码错误");
            } else if (jde.getMessage().contains("cluster support disabled")) {
                this.getView().showErrorNotification("redis实例已禁用集群，请更新redis配置文件");
            } else {
                this.getView().showErrorNotification("连接失败，请检查地址是否正确或redis服务是否可用");
            }
        } catch (final Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showErrorNotification("测试连接失败，" + e.getMessage());
        } finally {
            // close client
            RedisClient.closeQuietly(client);
        }
        return status;
    }

    /**
     * Matches by case-sensitive substring, so "NOAUTH Authentication required." matches but
     * "noauth" would not.
     */
    private boolean isNoAuthMessage(final String message) {
        return message.contains("invalid password")
                || message.contains("NOAUTH")
                || message.contains("invalid username-password");
    }

    /**
     * 动态设置必填项
     */
    private void setMustInput() {
        // Each mode turns on only its own fields: "redis" needs ip and port, "cluster" needs urls,
        // and "sentinel" needs master and sentinels. Any other or empty mode leaves the flags as
        // they were.
        final String mode = (String) this.getModel().getValue("mode");
        // 设置必填
        if ("redis".equals(mode)) {
            ((TextEdit) this.getView().getControl("ip")).setMustInput(true);
            ((DecimalEdit) this.getView().getControl("port")).setMustInput(true);
            ((TextEdit) this.getView().getControl("urls")).setMustInput(false);
            ((TextEdit) this.getView().getControl("master")).setMustInput(false);
            ((TextEdit) this.getView().getControl("sentinels")).setMustInput(false);
        }
        if ("cluster".equals(mode)) {
            ((TextEdit) this.getView().getControl("ip")).setMustInput(false);
            ((DecimalEdit) this.getView().getControl("port")).setMustInput(false);
            ((TextEdit) this.getView().getControl("urls")).setMustInput(true);
            ((TextEdit) this.getView().getControl("master")).setMustInput(false);
            ((TextEdit) this.getView().getControl("sentinels")).setMustInput(false);
        }
        if ("sentinel".equals(mode)) {
            ((TextEdit) this.getView().getControl("ip")).setMustInput(false);
            ((DecimalEdit) this.getView().getControl("port")).setMustInput(false);
            ((TextEdit) this.getView().getControl("urls")).setMustInput(false);
            ((TextEdit) this.getView().getControl("master")).setMustInput(true);
            ((TextEdit) this.getView().getControl("sentinels")).setMustInput(true);
        }
    }
}
