/*
 * Loads a policy from brm_policy_edit by ID, and deletes every brm_targetref row belonging to a
 * policy.
 */
package kd.hr.brm.business.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 策略服务
 */
public class PolicyServiceHelper {

    /**
     * 加载策略及其规则
     *
     * @param id 策略ID
     * @return 策略
     */
    public DynamicObject loadOnePolicy(long id) {
        // Loads from brm_policy_edit, which per the method's comment includes the policy's rule
        // list.
        return new HRBaseServiceHelper("brm_policy_edit").loadSingle(id);
    }

    /**
     * 删除策略下全部目标单据映射关系
     *
     * @param policyId 策略ID
     */
    public void deleteAllTargetRefByPolicyId(long policyId) {
        // Deletes every mapping row whose policyid matches, so callers rebuilding mappings can
        // start from an empty set.
        new HRBaseServiceHelper("brm_targetref").deleteByFilter(new QFilter[]{new QFilter("policyid", "=", policyId)});
    }
}
