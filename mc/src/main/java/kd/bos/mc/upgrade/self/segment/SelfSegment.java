/*
 * Base for the self-upgrade stages. It adds the upgrade service, the profile parser, and an
 * upgrade logger created for each stage from the fixed self environment id, the update id and the
 * stage's process code.
 */
package kd.bos.mc.upgrade.self.segment;

import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.Constants;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.self.ProfileParser;
import kd.bos.mc.upgrade.self.SelfUpgradeService;

public abstract class SelfSegment extends Segment {

    protected SelfUpgradeService service;

    protected ProfileParser parser;

    protected UpgradeLoggerHelper loggerHelper;

    public SelfSegment(long updateId, ProcessCode processCode, SelfUpgradeService service, ProfileParser parser) {
        super(updateId, processCode);
        this.service = service;
        this.parser = parser;
        loggerHelper = new UpgradeLoggerHelper(Constants.MC_SELF_ENV_ID, updateId, processCode);
    }

}
