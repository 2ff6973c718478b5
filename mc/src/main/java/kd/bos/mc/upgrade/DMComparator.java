/*
 * Groups a data center's DMs into ordered batches by product, ranking products by a fixed priority
 * list.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mc.mode.DM;

/**
 * dm排序分批：按产品依赖顺序排列，同一产品的dm为一批(同批并行执行，批间顺序执行)；未列出的产品排在最后，按出现顺序
 */
public class DMComparator {

    private final List<String> productOrder;

    public DMComparator(List<String> productOrder) {
        this.productOrder = productOrder;
    }

    public List<List<DM>> oderDcDms(List<DM> dms) {
        Map<String, List<DM>> batches = new LinkedHashMap<>();
        // Stream sorting is stable, so DMs of equal rank keep their input order, and every
        // unlisted product gets rank size(). Example: order [P, Q] and products R, Q, P, R give
        // batches P, Q, then R holding both R DMs.
        dms.stream().sorted(Comparator.comparingInt(this::rank))
                .forEach(dm -> batches.computeIfAbsent(dm.getProductNumber(), k -> new ArrayList<>()).add(dm));
        return new ArrayList<>(batches.values());
    }

    private int rank(DM dm) {
        int index = productOrder.indexOf(dm.getProductNumber());
        return index < 0 ? productOrder.size() : index;
    }
}
