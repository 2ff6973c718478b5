/*
 * Custom aggregation that collects each group's non-null values as strings and joins them with
 * commas when the group ends.
 */
package kd.bos.mc.data.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.CustomAggFunction;

/**
 * 分组拼接：将组内各行的值以逗号连接(空值跳过)
 */
public class GroupConcatFunction extends CustomAggFunction<List<String>> {

    @Override
    public List<String> newAggValue() {
        return new ArrayList<>();
    }

    @Override
    public List<String> addValue(List<String> aggValue, Object value) {
        // Values a, null, b give a,b; an empty or all-null group gives an empty string.
        if (Objects.nonNull(value)) {
            aggValue.add(value.toString());
        }
        return aggValue;
    }

    @Override
    public Object getResult(List<String> aggValue) {
        return String.join(",", aggValue);
    }
}
