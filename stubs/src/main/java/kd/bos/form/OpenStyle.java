// Stand-in for the host platform's kd.bos.form.OpenStyle.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.Default;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
