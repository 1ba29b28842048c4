/*
 * Builds brm_targetref rows in memory from a policy's rule list, one row per enabled rule per
 * administrative organisation on that rule. The rows are only appended to the caller's collection;
 * saving them is left to the caller.
 */
package kd.hr.brm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 目标单据映射关系工具
 */
public class PolicyTargetRefUtil {

    /**
     * 为每条启用规则的每个行政组织生成一条目标单据映射关系
     *
     * @param policy 策略
     * @param rules 规则列表
     * @param targetRefCol 生成的映射关系
     */
    public static void generateTargetRuleRefs(DynamicObject policy, DynamicObjectCollection rules,
        DynamicObjectCollection targetRefCol) {
        // Used only to create empty brm_targetref objects; nothing is loaded or saved through it.
        HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
        for (DynamicObject rule : rules) {
            // A rule whose ruleenable is absent or not "true" counts as disabled and gets no rows.
            if (!rule.getBoolean("ruleenable")) {
                continue;
            }
            // A rule with no adminorg entries adds nothing. For example, rule 2001 with org 100
            // yields one row: policy, 2001, 100.
            for (DynamicObject adminOrg : rule.getDynamicObjectCollection("adminorg")) {
                DynamicObject targetRef = targetRefHelper.generateEmptyDynamicObject();
                targetRef.set("policyid", policy.getLong("id"));
                targetRef.set("ruleid", rule.getLong("id"));
                targetRef.set("adminorg", adminOrg.getLong("id"));
                // The caller's collection is appended to and never cleared, so calling this twice
                // on the same collection duplicates rows.
                targetRefCol.add(targetRef);
            }
        }
    }
}
