// Stand-in for the host platform's kd.bos.context.RequestContextCreator: carries a request context into a worker.
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }

    public static void restoreForThreadPool(RequestContext rc) {
        RequestContext.set(rc);
    }
}
