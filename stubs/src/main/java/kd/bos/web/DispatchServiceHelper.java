// Stand-in for the host platform's kd.bos.web.DispatchServiceHelper: calls a named platform service in process.
// The services known here are those the management centre calls (MQDeployService).
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = Map.of("MQDeployService", new MQDeployService());

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new IllegalArgumentException("service not found: " + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("method not found: " + serviceName + "." + methodName);
    }
}
