// 宿主平台替身（stand-in for the host platform）：规则引擎应用 bree 的编译与缓存服务。
// 预编译交给 Drools；缓存只记录各 kbase 已加载的规则ID。
package kd.bos.ext.hr.ruleengine.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.kie.api.builder.Message;
import org.kie.api.builder.Results;
import org.kie.api.io.ResourceType;
import org.kie.internal.utils.KieHelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 规则引擎编译与缓存服务
 */
public class BreeRuleService {

    private static final Log LOGGER = LogFactory.getLog(BreeRuleService.class);
    private static final Map<String, Set<Long>> LOADED_RULES = new TreeMap<>();

    /**
     * 按 kbase 预编译运行时规则内容
     *
     * @param runtimeRules kbaseKey-运行时规则集
     * @return 任一 kbase 编译出错为 false，否则为 true
     */
    public boolean preCompileRules(Map<String, DynamicObjectCollection> runtimeRules) {
        for (Map.Entry<String, DynamicObjectCollection> entry : runtimeRules.entrySet()) {
            KieHelper kieHelper = new KieHelper();
            entry.getValue().forEach(rule -> kieHelper.addContent(rule.getString("rulecontent"), ResourceType.DRL));
            Results results = kieHelper.verify();
            if (results.hasMessages(Message.Level.ERROR)) {
                LOGGER.info("preCompileRules " + entry.getKey() + " failed: " + results.getMessages(Message.Level.ERROR));
                return false;
            }
        }
        return true;
    }

    /**
     * 加载规则
     *
     * @param kbaseKey kbase 键
     * @param ruleIdsJson 规则ID JSON 数组
     */
    @SuppressWarnings("unchecked")
    public void updateRules(String kbaseKey, String ruleIdsJson) {
        // The mapper reads JSON integers as Long, so these ids match the Long ids already held in
        // the sets.
        List<Long> ruleIds = SerializationUtils.fromJsonString(ruleIdsJson, List.class);
        LOADED_RULES.computeIfAbsent(kbaseKey, key -> new TreeSet<>()).addAll(ruleIds);
        LOGGER.info("updateRules " + kbaseKey + ": " + ruleIds);
    }

    /**
     * 移除规则
     *
     * @param deleteMapJson kbase 键-规则ID 的 JSON 对象
     */
    @SuppressWarnings("unchecked")
    public void removeRules(String deleteMapJson) {
        Map<String, List<Long>> deleteMap = SerializationUtils.fromJsonString(deleteMapJson, Map.class);
        deleteMap.forEach((kbaseKey, ruleIds) -> {
            // A kbase key with nothing loaded is matched against a throwaway empty set, so no
            // entry is created for it.
            LOADED_RULES.getOrDefault(kbaseKey, new TreeSet<>()).removeAll(ruleIds);
            LOGGER.info("removeRules " + kbaseKey + ": " + ruleIds);
        });
    }

    /**
     * 获取各 kbase 已加载的规则ID（供宿主读取）
     *
     * @return kbase 键-规则ID
     */
    public static Map<String, Set<Long>> getLoadedRules() {
        return LOADED_RULES;
    }
}
