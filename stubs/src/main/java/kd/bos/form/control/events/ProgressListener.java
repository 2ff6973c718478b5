// Stand-in for the host platform's kd.bos.form.control.events.ProgressListener.
package kd.bos.form.control.events;

public interface ProgressListener {

    void onProgress(ProgressEvent evt);
}
