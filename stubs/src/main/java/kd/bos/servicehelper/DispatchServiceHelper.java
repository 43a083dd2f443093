/* Stand-in of the host platform for running the project here: microservices found by their interface name. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Makes the service callable under that interface name. */
    public static void register(String serviceName, Object service) {
        SERVICES.put(serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invoke(serviceName, methodName, params);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return invoke(serviceName, methodName, params);
    }

    /** Calls the service's method of that name and number of parameters; the service's own exception is thrown on. */
    private static Object invoke(String serviceName, String methodName, Object[] params) {
        Object service = SERVICES.get(serviceName);
        if (service != null) {
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(service, params);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
                    } catch (IllegalAccessException e) {
                        throw new KDBizException(e.toString());
                    }
                }
            }
        }
        throw new KDBizException("no such service: " + serviceName + "#" + methodName);
    }
}
