// 宿主平台替身（stand-in for the host platform）：跨应用服务调用，按应用和服务名调用所持服务对象的方法。
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.hr.ruleengine.service.BreeRuleService;

/**
 * 跨应用服务调用
 */
public class HRMServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        BreeRuleService ruleService = new BreeRuleService();
        SERVICES.put("bree.IBREERuleCompileService", ruleService);
        SERVICES.put("bree.IBREERuleCacheService", ruleService);
    }

    /**
     * 调用应用服务的方法
     *
     * @param appId 应用
     * @param serviceName 服务名
     * @param methodName 方法名
     * @param params 参数
     * @return 方法返回值
     */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        Object service = SERVICES.get(appId + "." + serviceName);
        try {
            for (Method method : service.getClass().getMethods()) {
                // Methods are matched only by name and argument count, so the first public method
                // found with that count is invoked, whatever its parameter types.
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no service method " + appId + "." + serviceName + "." + methodName);
    }
}
