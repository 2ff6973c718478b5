/*
 * Runs a stored-procedure check on every data center listed in the upgrade parameters and reports
 * it as the single database-procedure child check. Each id goes through
 * DbExecHelper.checkProcedures, and ids that return a non-empty error list are kept with their
 * messages. After all checks the progress description is set; with no failures it records success,
 * otherwise it resolves names in one batch and joins everything into one MC-006-001 error.
 * Progress advances once on either path.
 */
package kd.bos.mc.validate.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.mc.common.enums.ValidateChildType;
import kd.bos.mc.common.enums.ValidateType;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.validate.UpgradeValidateTask;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.validate.ErrorCode;
import kd.bos.mc.validate.ValidateResult;
import kd.bos.mc.validate.param.UpgradeValidateParam;
import kd.bos.mvc.cache.PageCache;
import kd.bos.util.StringUtils;

/**
 * 数据库验证
 */
public class DatabaseValidator extends AbstractValidator {

    /**
     * Read once from the param at construction; validate sizes its working collections from it and
     * checks the ids in this list order.
     */
    List<Long> dcIds;

    DatabaseValidator(UpgradeValidateTask task, PageCache cache, UpgradeValidateParam param) {
        super(task, cache, ValidateType.DATABASE);
        this.dcIds = param.getDcIds();
    }

    @Override
    public List<ValidateResult> validate() {

        List<ValidateResult> rs = new ArrayList<>(validateChildTypeSize);

        // errIds keeps failing ids in input order so the message lines follow that order, while
        // dcErrs holds each id's messages.
        List<Long> errIds = new ArrayList<>(dcIds.size());
        Map<Long, List<String>> dcErrs = new HashMap<>(dcIds.size());
        for (Long dcId : dcIds) {
            List<String> errs = DbExecHelper.checkProcedures(dcId);
            if (errs.isEmpty()) {
                continue;
            }
            errIds.add(dcId);
            dcErrs.put(dcId, errs);
        }

        updateProgressDesc(ValidateChildType.DATABASE_PROCEDURE);

        if (errIds.isEmpty()) {
            success(rs, ValidateChildType.DATABASE_PROCEDURE);
            updateProgress();
            return rs;
        }

        List<String> msg = new ArrayList<>(errIds.size());
        // Names are fetched for all ids in one call, including ids that passed.
        Map<Long, String> dcNameMap = DataCenterService.getDCNameMap(dcIds);
        for (Long dcId : errIds) {
            List<String> errs = dcErrs.get(dcId);
            if (Objects.isNull(errs)) {
                continue;
            }
            String dcName = dcNameMap.get(dcId);
            // A missing or empty name falls back to the numeric id, so id 12 renders as
            // "数据中心[12]".
            if (StringUtils.isEmpty(dcName)) {
                dcName = String.valueOf(dcId);
            }
            // One line per data center, its errors joined with a full-width semicolon; the lines
            // are joined with newlines in the error below.
            msg.add(String.format("数据中心[%s]：%s", dcName, String.join("；", errs)));
        }
        error(rs, ValidateChildType.DATABASE_PROCEDURE, new ErrorCode("MC-006-001", String.join("\n", msg)));
        updateProgress();

        return rs;
    }
}
