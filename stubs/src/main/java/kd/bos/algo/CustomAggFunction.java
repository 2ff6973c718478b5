// Stand-in for the host platform's kd.bos.algo.CustomAggFunction: a user aggregation for GroupbyDataSet.agg,
// folding the values of one group into an aggregate and giving its result.
package kd.bos.algo;

public abstract class CustomAggFunction<T> {

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract Object getResult(T aggValue);
}
