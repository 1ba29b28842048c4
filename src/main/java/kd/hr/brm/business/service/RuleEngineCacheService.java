/*
 * Keeps, per policy ID, the policy's target-document mapping rows as last read from brm_targetref.
 * The cache is refreshed one policy at a time.
 */
package kd.hr.brm.business.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 规则引擎缓存服务
 */
public class RuleEngineCacheService {

    /**
     * Keyed by policy ID; each value is the full set of brm_targetref rows for that policy.
     */
    private static final Map<Long, DynamicObject[]> TARGET_REF_CACHE = new ConcurrentHashMap<>();

    /**
     * 以库中数据替换策略的目标单据映射关系缓存
     *
     * @param policyId 策略ID
     */
    public static void updateTargetRefCache(long policyId) {
        // Replaces the whole entry rather than merging into it, so rows deleted from the store
        // also drop out of the cache.
        TARGET_REF_CACHE.put(policyId, new HRBaseServiceHelper("brm_targetref")
            .loadDynamicObjectArray(new QFilter[]{new QFilter("policyid", "=", policyId)}));
    }
}
