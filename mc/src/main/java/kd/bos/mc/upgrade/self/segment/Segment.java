/*
 * Base for one upgrade stage. It holds the update id and process code, leaves the work to execute
 * (which returns true on success), and takes the stage's display name from the process code's
 * description.
 */
package kd.bos.mc.upgrade.self.segment;

import kd.bos.mc.upgrade.ProcessCode;

public abstract class Segment {

    private long updateId;

    private ProcessCode processCode;

    public Segment(long updateId, ProcessCode processCode) {
        this.updateId = updateId;
        this.processCode = processCode;
    }

    public abstract boolean execute();

    public long getUpdateId() {
        return updateId;
    }

    public ProcessCode getProcessCode() {
        return processCode;
    }

    public String getName() {
        return this.processCode.getDescription();
    }
}
