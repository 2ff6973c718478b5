/*
 * Changes the caption on the view's show parameter, then refreshes the view so that the new tab
 * title appears.
 */
package kd.bos.mc.utils;

import kd.bos.form.IFormView;

/**
 * 主页面工具
 */
public class MainPageUtils {

    /**
     * 设置页签标题
     */
    public static void setFormTitle(IFormView view, String title) {
        view.getFormShowParameter().setCaption(title);
        view.updateView();
    }
}
