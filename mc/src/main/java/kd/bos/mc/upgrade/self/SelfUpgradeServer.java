/*
 * Runs one self-upgrade as a Runnable on a pool thread. The constructor builds the service, the
 * profile parser, the ordered segment list and an initial JSON status log. It builds the segments
 * before the log, because the log's "info" array is made from them and is kept in segmentLog.
 * run() writes the initial log first, then releases the latch the starter waits on, then executes
 * the segments in order. Each segment is wrapped in a SegmentLogProxy that shares the same
 * statusLog and segmentLog objects. The first failing segment stops the sequence.
 */
package kd.bos.mc.upgrade.self;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.log.LoggerBuilder;
import kd.bos.log.StatusLogHelper;
import kd.bos.mc.Constants;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.mc.upgrade.self.segment.Segment;
import kd.bos.mc.upgrade.self.segment.SegmentFactory;
import kd.bos.mc.upgrade.self.segment.SegmentLogProxy;
import kd.bos.mc.xml.pkg.Product;

import org.slf4j.Logger;

/**
 * description: 自升级服务 。 执行流程，并记录最新日志，置于线程中执行<br>
 */
public class SelfUpgradeServer implements Runnable {
    private static final Logger logger = LoggerBuilder.gotLogger(SelfUpgradeService.class);

    private long updateId;
    private Map<String, Object> args;
    /**
     * The starter's latch, created with a count of one. It is counted down once the initial log is
     * written and again in the finally block. The second countDown on a latch already at zero has
     * no effect.
     */
    private CountDownLatch countDownLatch;
    private SelfUpgradeService service;
    private ProfileParser parser;
    private StatusLogHelper statusLogHelper;
    // 升级流程
    private List<String> steps;
    // 升级分段
    private List<Segment> segments;
    // 执行步骤日志
    private JSONObject statusLog;
    // 步骤列表日志
    private JSONArray segmentLog;

    public SelfUpgradeServer(long updateId, Map<String, Object> args, CountDownLatch latch) {
        this.updateId = updateId;
        this.args = args;
        this.countDownLatch = latch;
        this.statusLogHelper = new StatusLogHelper(updateId);
        initialize();
    }

    private void initialize() {
        this.service = new SelfUpgradeService(updateId);
        this.parser = new ProfileParser();
        // "steps" holds the process step names sent by the caller. When the key is absent, an
        // empty list is used, which makes initSegment choose the default segments.
        this.steps = (List<String>) args.getOrDefault("steps", new ArrayList<>(0));
        this.segments = initSegment(steps);
        // Must run after segments is assigned, because initStatusLog builds segmentLog from
        // segments and stores it in the field as a side effect.
        this.statusLog = initStatusLog();
    }

    /**
     * 初始化升级流程
     * @param steps 用户上送升级流程
     */
    private List<Segment> initSegment(List<String> steps) {
        SegmentFactory factory = new SegmentFactory(updateId, service, parser);
        // An empty step list selects the factory's default sequence. Otherwise only the named
        // steps are built.
        if (steps.isEmpty()) {
            return factory.getDefaultSegments();
        }
        return factory.getSegments(steps);
    }

    /**
     * Produces one placeholder entry per segment, in the same order as the segments list, so each
     * segment's progress entry has the same position in the log.
     */
    public JSONArray initSegmentLog(List<Segment> segments) {
        JSONArray res = new JSONArray();
        for (Segment segment : segments) {
            res.add(processInit(segment.getProcessCode()));
        }
        return res;
    }

    /**
     * 步骤初始化
     * @param processCode 步骤代码
     * @return {
     *     "description": str, 进程介绍
     *     "processCode": int, 编码
     *     "status": str, 状态
     *     "consumingTime": int, 耗时
     *     "percent": int, 百分比
     *  }
     */
    private JSONObject processInit(ProcessCode processCode) {
        JSONObject process = new JSONObject();
        process.put("description", processCode.getDescription());
        process.put("processCode", processCode.getProcessCode());
        // Every step starts with status UNKNOWN and zero consuming time. The percent comes from
        // the process code.
        process.put("status", UpgradeStatus.UNKNOWN.getStatus());
        process.put("consumingTime", 0);
        process.put("percent", processCode.getPercent());
        return process;
    }

    @Override
    public void run() {
        try {
            // The initial log is persisted under the self-environment id before the latch is
            // released. Once the caller gets the update id, a status record already exists for it.
            this.statusLogHelper.initLog(Constants.MC_SELF_ENV_ID, this.statusLog.toJSONString());
            // 初始化成功后放行，避免阻塞调用线程
            countDownLatch.countDown();
            for (Iterator<Segment> iterator = segments.iterator(); iterator.hasNext();) {
                Segment segment = iterator.next();
                // The proxy receives the shared statusLog and segmentLog, so its updates are made
                // to the objects that were logged. It also receives whether another segment
                // follows; when that is false, the current segment is the last one.
                Segment segmentProxy = new SegmentLogProxy(segment, statusLog, segmentLog, iterator.hasNext());
                boolean isSuccess = segmentProxy.execute();
                // A failed segment ends the loop, so later segments never run and keep their
                // UNKNOWN placeholder status.
                if (!isSuccess) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("execute segment error.", e);
        } finally {
            // Also runs when initLog or a segment throws. The waiting caller is therefore released
            // even if initialisation fails, and is never left blocked.
            countDownLatch.countDown();
        }
    }

    /**
     * 初始全局状态信息
     * @return {
     *     "process": int 进度
     *     "stat": str 状态
     *     "updateId": long 更新id
     *     "startTime": long 开始时间
     *     "consumingTimeTotal": int 总耗时
     *     "envName": str 环境名称
     *     "envNum": str 环境编码
     *     "isv": str isv产商
     *     "sep": str 是否独立系统
     *     "srcVersion": str 源版本
     *     "dstVersion": str 目标版本
     *     "displaySrcVersion": str 源版本
     *     "displayDstVersion": str 目标版本
     *     "products": str 产品名称
     *     "productNumbers": str 产品编码
     *     "info": array 流程状态信息
     *  }
     */
    private JSONObject initStatusLog() {
        JSONObject res = new JSONObject();
        res.put("process", 0);
        res.put("stat", "updating");
        // The cast keeps the stored value a long in the JSON.
        res.put("updateId", (long) this.updateId);
        res.put("startTime", System.currentTimeMillis());
        res.put("consumingTimeTotal", 0);
        res.put("envName", "\u91d1\u8776\u4e91\u82cd\u7a79\u7ba1\u7406\u4e2d\u5fc3");
        res.put("envNum", "cosmic_mc");
        res.put("isv", parser.getIsv());
        res.put("sep", "false");
        res.put("srcVersion", service.getVersion());
        // Product versions are joined with "|" in parser order. For example, two products with
        // versions 5.0 and 5.1 give "5.0|5.1". The display, product-name and product-number fields
        // below are built the same way, so their positions line up.
        res.put("dstVersion", parser.getProduct().stream().map(Product::getVersion).collect(Collectors.joining("|")));
        res.put("displaySrcVersion", service.getVersion());
        res.put("displayDstVersion", parser.getProduct().stream().map(Product::getVersion).collect(Collectors.joining("|")));
        res.put("products", parser.getProduct().stream().map(Product::getNameCN).collect(Collectors.joining("|")));
        res.put("productNumbers", parser.getProduct().stream().map(Product::getName).collect(Collectors.joining("|")));
        // Assigns the shared segmentLog field and puts the same array under "info". Proxies that
        // change segmentLog therefore also change what statusLog holds.
        segmentLog = initSegmentLog(segments);
        res.put("info", segmentLog);
        return res;
    }
}
