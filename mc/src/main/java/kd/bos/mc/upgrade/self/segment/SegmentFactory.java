/*
 * Builds the upgrade stages for one update, each given the same update id, service and parser.
 * Every call creates new stage instances. The default order is app store, static resources, data
 * center.
 */
package kd.bos.mc.upgrade.self.segment;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mc.upgrade.self.ProfileParser;
import kd.bos.mc.upgrade.self.SelfUpgradeService;

public class SegmentFactory {

    private long updateId;

    private SelfUpgradeService service;

    private ProfileParser parser;

    public SegmentFactory(long updateId, SelfUpgradeService service, ProfileParser parser) {
        this.updateId = updateId;
        this.service = service;
        this.parser = parser;
    }


    public List<Segment> getDefaultSegments() {
        List<Segment> segments = new ArrayList<>();
        segments.add(appStoreUpdate());
        segments.add(staticResourceUpdate());
        segments.add(dataCenterUpdate());

        return segments;
    }

    /**
     * Null or empty steps give the default stages. Otherwise stages are added in the fixed default
     * order, whatever the order in steps. Unknown keys are ignored, so a list with none of the
     * three keys yields an empty list.
     */
    public List<Segment> getSegments(List<String> steps) {
        if (steps == null || steps.isEmpty()) {
            return getDefaultSegments();
        }
        List<Segment> res = new ArrayList<>();
        if (steps.contains("mc.upgrade.appstore")) {
            res.add(appStoreUpdate());
        }
        if (steps.contains("mc.upgrade.staticresource")) {
            res.add(staticResourceUpdate());
        }
        if (steps.contains("mc.upgrade.datacenter")) {
            res.add(dataCenterUpdate());
        }

        return res;
    }

    public Segment appStoreUpdate() {
        return new AppStoreUpdate(updateId, service, parser);
    }

    public Segment staticResourceUpdate() {
        return new StaticResourceUpdate(updateId, service, parser);
    }

    public Segment dataCenterUpdate() {
        return new DataCenterUpdate(updateId, service, parser);
    }


}
