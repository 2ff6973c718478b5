// Stand-in for the host platform's kd.bos.form.control.ProgressBar: once started, the client polls it and each poll
// asks its listeners (onProgress) for the percent and text to show; the form host polls through HostView.progress.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgressListener;

public class ProgressBar extends Control {

    private boolean started;
    private int percent;
    private String text;

    public void addProgressListener(ProgressListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }

    /** One poll of the client: the listeners set the percent and text shown. */
    public void poll() {
        if (!started) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this, percent);
        for (Object l : listeners.toArray()) {
            if (l instanceof ProgressListener) {
                ((ProgressListener) l).onProgress(e);
            }
        }
        percent = e.getProgress();
        text = e.getText();
    }
}
