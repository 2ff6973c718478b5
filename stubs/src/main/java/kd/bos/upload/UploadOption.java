// Stand-in for the host platform's kd.bos.upload.UploadOption.
package kd.bos.upload;

public class UploadOption {

    private boolean multiple;
    private String title;
    private String suffix;
    private boolean tempStorage;
    private String url;

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setTempStorage(boolean tempStorage) {
        this.tempStorage = tempStorage;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return title + " (" + suffix + (multiple ? ", multiple" : "") + ")";
    }
}
