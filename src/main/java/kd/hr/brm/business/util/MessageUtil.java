package kd.hr.brm.business.util;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 规则引擎消息工具
 */
public class MessageUtil {

    /**
     * 通知规则引擎加载规则
     *
     * @param simpleKey kbase 键
     * @param ruleIdsJson 规则ID JSON 数组
     */
    public static void updateRules(String simpleKey, String ruleIdsJson) {
        HRMServiceHelper.invokeHRMPService("bree", "IBREERuleCacheService", "updateRules",
            new Object[]{simpleKey, ruleIdsJson});
    }

    /**
     * 通知规则引擎移除规则
     *
     * @param deleteMapJson kbase 键-规则ID 的 JSON 对象
     */
    public static void removeRules(String deleteMapJson) {
        HRMServiceHelper.invokeHRMPService("bree", "IBREERuleCacheService", "removeRules",
            new Object[]{deleteMapJson});
    }
}
