/*
 * Looks up the runtime rules stored in brm_ruleruntime for a set of design-time rule IDs and
 * indexes them by design rule ID.
 */
package kd.hr.brm.business.web;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 规则服务
 */
public class RuleServiceHelper {

    /**
     * 查询设计时规则对应的运行时规则
     *
     * @param designRuleIds 设计时规则ID
     * @return 设计时规则ID-运行时规则
     */
    public static Map<Long, DynamicObject> queryRuntimeRule(Set<Long> designRuleIds) {
        // Matches on ruledesignid, the link from a runtime rule back to its design rule. A design
        // ID with no runtime rule is simply absent from the result.
        DynamicObject[] runtimeRules = new HRBaseServiceHelper("brm_ruleruntime")
            .loadDynamicObjectArray(new QFilter[]{new QFilter("ruledesignid", "in", designRuleIds)});
        // Collectors.toMap throws IllegalStateException if two runtime rules share one
        // ruledesignid.
        return Arrays.stream(runtimeRules)
            .collect(Collectors.toMap(rule -> rule.getLong("ruledesignid"), Function.identity()));
    }
}
