/*
 * Handles the save-policy operation of a rule list. Inside the transaction it validates the edited
 * rules and diffs them against the rules stored on the policy. It then writes the merged rule
 * entries, history rows and target-document mappings, and, when the policy entity is not under
 * audit, rebuilds and precompiles the runtime rule records. After the transaction it broadcasts
 * changed and removed rules. State passes between these steps through operation option variables:
 * handleRulesForModify writes the id lists that handleRuntimeRule reads in the same transaction
 * and that broadcast reads afterwards, so the diff must run before the runtime rebuild.
 */
package kd.hr.brm.opplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.service.RuleEngineCacheService;
import kd.hr.brm.business.util.MessageUtil;
import kd.hr.brm.business.util.PolicyTargetRefUtil;
import kd.hr.brm.business.util.RuleTransferUtil;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.brm.business.web.RuleServiceHelper;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 规则列表保存操作插件
 */
public class RuleListOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(RuleListOp.class);
    private String IS_AUDIT = "isAudit";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Only the savepolicy operation is handled. The first data entity is the edited rule list,
        // and its policy reference supplies the id used to load the stored policy, whose entry
        // list is the one modified and saved below.
        if (HRStringUtils.equals(args.getOperationKey(), "savepolicy")) {
            DynamicObject ruleListDy = args.getDataEntities()[0];
            PolicyServiceHelper helper = new PolicyServiceHelper();
            DynamicObject policyDy = helper.loadOnePolicy(ruleListDy.getDynamicObject("policy").getLong("id"));
            // With enableminfirst set, every rule must carry at least one administrative
            // organisation; otherwise every rule must have a non-empty condition. Either check
            // throws before anything is written, so one bad rule aborts the whole save.
            if (policyDy.getBoolean("enableminfirst")) {
                // 校验存在行政组织为空的规则
                List<DynamicObject> ruleNoAdminOrg = ruleListDy.getDynamicObjectCollection("entryrulelist")
                    .stream().filter(dy -> dy.getDynamicObjectCollection("adminorg").size() == 0)
                    .collect(Collectors.toList());
                if (!ruleNoAdminOrg.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("操作失败，存在行政组织为空的规则，请检查。", "PolicyValidator_2", "hrmp-hbp-opplugin"));
                }
            } else {
                // 校验存在条件为空的规则
                List<DynamicObject> ruleNoCondition = ruleListDy
                    .getDynamicObjectCollection("entryrulelist").stream()
                    .filter(dy -> RuleValidateUtil.isDecisionSetConditionEmpty(dy.getString("filtercondition")))
                    .collect(Collectors.toList());
                if (!ruleNoCondition.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("操作失败，存在没有条件的规则。", "PolicyValidator_1", "hrmp-hbp-opplugin"));
                }
            }
            // 处理新增规则和修改规则记录
            handleRulesForModify(ruleListDy, policyDy);
            // The audit flag is read with the same key as in handleRulesForModify. When it is
            // true, the option variables were never written, so the runtime rebuild is skipped
            // entirely.
            boolean isAudit = HRBaseDataConfigUtil.getAudit("brm_policy_edit");
            if (!isAudit) {
                // 设置业务应用和场景编码
                setAppIdAndSceneNum(policyDy);
                // 处理运行时规则集
                DynamicObjectCollection designRuleEntry = policyDy.getDynamicObjectCollection("entryrulelist");
                // Passes the policy's entry list after handleRulesForModify merged it, so new
                // rules already carry their generated ids and deleted rules are gone.
                handleRuntimeRule(args, policyDy, designRuleEntry);
            }
            // 处理目标单据映射关系
            handleTargetRef(policyDy, ruleListDy.getDynamicObjectCollection("entryrulelist"));
            // The policy is saved last, after the rule diff has added, updated and removed its
            // entries and the target mappings were rebuilt.
            HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
            policyHelper.saveOne(policyDy);
        }
    }


    /**
     * 解析、保存目标单据映射关系
     *
     * @param policyDy 保存策略
     * @param ruleCol 规则列表
     */
    private void handleTargetRef(DynamicObject policyDy, DynamicObjectCollection ruleCol) {
        // Replaces rather than merges: every mapping of the policy is deleted first, then
        // regenerated from the policy's current entry list and saved, and only then is the cache
        // refreshed for this policy id.
        PolicyServiceHelper helper = new PolicyServiceHelper();
        DynamicObjectCollection targetRefCol = new DynamicObjectCollection();
        // 删除原策略下的目标单据映射关系
        helper.deleteAllTargetRefByPolicyId(policyDy.getLong("id"));
        // 生成策略下目标单据映射关系
        PolicyTargetRefUtil.generateTargetRuleRefs(policyDy, policyDy.getDynamicObjectCollection("entryrulelist"),
            targetRefCol);
        HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
        targetRefHelper.save(targetRefCol);
        // 更新目标单据映射关系缓存
        RuleEngineCacheService.updateTargetRefCache(policyDy.getLong("id"));
    }

    /**
     * Runs after the transaction. The policy is reloaded by id and broadcast only when enable is
     * "1" and status is "C", so saves of policies in any other state change stored data without
     * any broadcast.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        if (HRStringUtils.equals(args.getOperationKey(), "savepolicy")) {
            // 仅对已启用且状态为 C 的策略进行广播
            PolicyServiceHelper helper = new PolicyServiceHelper();
            DynamicObject policyDy = helper.loadOnePolicy(args.getDataEntities()[0].getDynamicObject("policy").getLong("id"));
            if (HRStringUtils.equals(policyDy.getString("enable"), "1") && HRStringUtils.equals(policyDy.getString("status"), "C")) {
                LOGGER.info("savepolicy success, start to broadcast()!");
                broadcast();
            }
        }
    }

    /**
     * 处理运行时规则集
     *
     * @param args 事务开始参数
     * @param policyDy 保存策略
     * @param designRuleEntry 设计时规则集
     */
    private void handleRuntimeRule(BeginOperationTransactionArgs args, DynamicObject policyDy, DynamicObjectCollection designRuleEntry) {
        // An empty entry list means there is no rule to convert, so no option variable is read and
        // nothing is saved.
        if (designRuleEntry.isEmpty()) {
            return;
        }
        // 获取不需要进行模板转换的 设计时规则Id List
        Set<Long> needNotTransRuleIds = Sets.newHashSetWithExpectedSize(16);
        // Each of the three id sets comes from a JSON string stored earlier in this operation. A
        // missing or empty string leaves the empty default set, so a rule is then treated as
        // needing conversion and as not deleted.
        String needNotTransRuleIdsStr = this.getOption().getVariableValue("needNotTransRuleIds");
        if (HRStringUtils.isNotEmpty(needNotTransRuleIdsStr)) {
            needNotTransRuleIds = SerializationUtils.fromJsonString(needNotTransRuleIdsStr, Set.class);
        }
        // 获取需要删除的设计时规则Id List
        Set<Long> needDeleteRuleIds = Sets.newHashSetWithExpectedSize(16);
        String needDeleteRuleIdsStr = this.getOption().getVariableValue("deleteIdList");
        if (HRStringUtils.isNotEmpty(needDeleteRuleIdsStr)) {
            needDeleteRuleIds = SerializationUtils.fromJsonString(needDeleteRuleIdsStr, Set.class);
        }
        // 获取需要修改规则名称的规则ID，用于更新运行时使用名称
        Set<Long> ruleNameChangeSet = Sets.newHashSetWithExpectedSize(16);
        // ruleNameChangeIdList is written by compareRules with Set.toString, for example "[12,
        // 15]", which parses here as a JSON array; an empty set gives "[]".
        String ruleNameStr = this.getOption().getVariableValue("ruleNameChangeIdList");
        if (HRStringUtils.isNotEmpty(ruleNameStr)) {
            ruleNameChangeSet = SerializationUtils.fromJsonString(ruleNameStr, Set.class);
        }
        doSave(policyDy, designRuleEntry, needNotTransRuleIds, needDeleteRuleIds, ruleNameChangeSet, args);
    }

    /**
     * 执行保存
     *
     * @param policyDy 策略
     * @param designRuleEntry 设计时规则集
     * @param needNotTransRuleIds 不需要进行模板转换的设计时规则 Id List
     * @param needDeleteRuleIds 需要删除的设计时规则 Id List
     * @param ruleNameChangeSet 需要修改规则名称的规则ID
     * @param args 事务开始参数
     */
    private void doSave(DynamicObject policyDy, DynamicObjectCollection designRuleEntry,
        Set<Long> needNotTransRuleIds, Set<Long> needDeleteRuleIds,  Set<Long> ruleNameChangeSet,
        BeginOperationTransactionArgs args) {
        // Collects work in memory first and writes at the end. New and updated runtime records are
        // saved only after every enabled rule converted and the precompile accepted them, so a
        // failure cancels the operation with nothing from this method persisted.
        HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
        // 待处理运行时规则
        Set<Long> ruleIds = designRuleEntry.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // Runtime records are looked up by design rule id; a rule without an entry never had a
        // runtime record, and a new one is built for it.
        Map<Long, DynamicObject> ruleRunTimeMap = RuleServiceHelper.queryRuntimeRule(ruleIds);
        // Groups the rebuilt runtime rules by kbasekey so the precompile service receives one
        // collection per key.
        Map<String, DynamicObjectCollection> needValidRuntimeRules = Maps.newHashMapWithExpectedSize(16);
        // 待新增的 运行时规则集
        DynamicObjectCollection ruleRuntimeNewCol = new DynamicObjectCollection();
        // 待修改的 运行时规则集
        DynamicObjectCollection ruleRuntimeUpdateCol = new DynamicObjectCollection();

        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        try {
            String template = "/template/normalCondition";
            for (DynamicObject designRule : designRuleEntry) {
                final long designRuleId = designRule.getLong("id");
                boolean ruleEnable = designRule.getBoolean("ruleenable");
                final DynamicObject ruleRuntime = ruleRunTimeMap.get(designRuleId);
                // Disabled rules are skipped entirely; if a rule was just disabled, its runtime
                // record was already deleted by handleRulesForModify.
                if (!ruleEnable) {
                    // 规则生效状态勾选为否，不需要转成运行时规则集
                    continue;
                }
                // 判断是否需要 转换规则内容
                boolean needTrans = (ruleRuntime == null || !needNotTransRuleIds.contains(designRuleId)) && !needDeleteRuleIds.contains(designRuleId);
                // needTrans holds when the rule is not in the delete set and either has no runtime
                // record or is not in the no-conversion set. Example: rule 7 with a runtime record
                // and listed in needNotTransRuleIds gives false, while rule 8 listed there but
                // with no runtime record gives true, so a missing runtime record is always
                // rebuilt.
                if (needTrans) {
                    String app = designRule.getString("rulebizapp.number");
                    String sceneNum = designRule.getString("rulescene.number");
                    // 转换设计时规则集
                     String ruleContent = RuleTransferService.getRuleRuntimeContent(policyDy, designRule, sceneNum,
                         app, template);
                     DynamicObject runtimeRule = buildRuleRuntimeCol(ruleRuntimeNewCol, ruleRuntimeUpdateCol, ruleRuntime, ruleContent, designRule, runtimeRuleHelper,
                         userId, now, policyDy.getLong("id"));
                     // Existing records keep their stored kbasekey and new ones get the app-scene
                     // simple key, so grouping follows what will be saved.
                     String kbaseKey = runtimeRule.getString("kbasekey");
                     // getOrDefault does not store the fresh collection, so the put that follows
                     // is what registers a new key.
                     DynamicObjectCollection runtimeRuleCol = needValidRuntimeRules.getOrDefault(kbaseKey, new DynamicObjectCollection());
                     runtimeRuleCol.add(runtimeRule);
                     needValidRuntimeRules.put(kbaseKey, runtimeRuleCol);
                } else {
                    // 对于不需要进行运行时规则集转换的,如果修改了规则名称，需要更新运行时规则名称
                    if (ruleRuntime != null && ruleNameChangeSet.contains(designRuleId)) {
                        // Only the name and modifier fields change here; the stored rule content
                        // is kept as it is.
                        ruleRuntime.set("rulename", designRule.getString("rulename"));
                        ruleRuntime.set("modifier", userId);
                        ruleRuntime.set("modifytime", now);
                        ruleRuntimeUpdateCol.add(ruleRuntime);
                    }
                }
            }
        } catch (Exception exception) {
            // 出现转换异常则取消事务
            LOGGER.error(exception);
            // Any exception from conversion, such as a missing app or scene reference, cancels the
            // operation and is rethrown as a business error with code 500 that carries the
            // original cause.
            args.setCancelOperation(true);
            throw new KDBizException(exception, new ErrorCode("500", ResManager
                .loadKDString("保存失败，规则转换错误。", "RuleListOp_0", "hrmp-brm-opplugin")));
        }
        try {
            // Only KDBizException from precompiling is translated into the configuration error;
            // other runtime exceptions pass through unchanged.
            preCompileRules(needValidRuntimeRules);
        } catch (KDBizException ex) {
            LOGGER.error(ex);
            args.setCancelOperation(true);
            throw new KDBizException(ex, new ErrorCode("500", ResManager
                .loadKDString("保存失败，规则配置有误。", "RuleListOp_1", "hrmp-brm-opplugin")));
        }
        // 执行保存逻辑 运行时规则的保存
        runtimeRuleHelper.save(ruleRuntimeNewCol);
        // New records are saved before updated ones, and both saves run only when conversion and
        // precompile succeeded.
        runtimeRuleHelper.save(ruleRuntimeUpdateCol);
    }

    /**
     * 构建或更新运行时规则
     * @param ruleRuntimeNewCol 新增的运行时规则
     * @param ruleRuntimeUpdateCol 修改的运行时规则
     * @param ruleRuntime 运行时规则
     * @param ruleContent 运行时规则内容
     * @param designRule 设计时规则
     * @param runtimeRuleHelper brm_ruleruntime 实体的服务层
     * @param userId 当前用户ID
     * @param now 时间
     * @param policyId 保存的策略ID
     */
    private DynamicObject buildRuleRuntimeCol(DynamicObjectCollection ruleRuntimeNewCol,
        DynamicObjectCollection ruleRuntimeUpdateCol,
        final DynamicObject ruleRuntime,
        final String ruleContent,
        final DynamicObject designRule,
        final HRBaseServiceHelper runtimeRuleHelper,
        final long userId, Date now, Long policyId) {
        // Both the app and scene references must be set, otherwise dereferencing them throws and
        // doSave cancels the save. An existing runtime record gets new content, name, order and
        // package but keeps its app, scene, kbasekey and policy id; a new record gets all of them,
        // with ruledesignid linking it to the design rule.
        String bizApp = designRule.getDynamicObject("rulebizapp").getString("number");
        String scene = designRule.getDynamicObject("rulescene").getString("number");
        final String simpleKey = RuleNamesTool.getSimpleKey(bizApp, scene);
        if (ruleRuntime != null) {
            ruleRuntime.set("packagename", RuleNamesTool.getPackageDefaultName(simpleKey));
            ruleRuntime.set("rulecontent", ruleContent);
            ruleRuntime.set("rulename", designRule.getString("rulename"));
            ruleRuntime.set("ruleorder", designRule.getInt("ruleorder"));
            ruleRuntime.set("modifier", userId);
            ruleRuntime.set("modifytime", now);
            ruleRuntimeUpdateCol.add(ruleRuntime);
            return ruleRuntime;
        } else {
            // 运行时对象
            final DynamicObject newRule = runtimeRuleHelper.generateEmptyDynamicObject("brm_ruleruntime");
            newRule.set("rulename", designRule.getString("rulename"));
            newRule.set("rulecontent", ruleContent);
            newRule.set("ruleorder", designRule.getInt("ruleorder"));
            newRule.set("ruledesignid", designRule.getPkValue());
            newRule.set("bizApp", bizApp);
            newRule.set("packagename", RuleNamesTool.getPackageDefaultName(simpleKey));
            newRule.set("scene", scene);
            // kbasekey is the same simple key that names the package, so doSave groups new records
            // by app and scene.
            newRule.set("kbasekey", RuleNamesTool.getSimpleKey(bizApp, scene));
            newRule.set("creator", userId);
            newRule.set("createtime", now);
            newRule.set("modifier", userId);
            newRule.set("modifytime", now);
            newRule.set("policyid", policyId);
            ruleRuntimeNewCol.add(newRule);
            return newRule;
        }
    }

    /**
     * 处理策略下规则修改
     *
     * @param ruleListDy 规则列表
     * @param policyDy 保存策略
     */
    private void handleRulesForModify(DynamicObject ruleListDy, DynamicObject policyDy) {
        // The stored rules come from the policy referenced by the rule list, and the edited rules
        // come from the rule list itself. compareRules sorts the differences into four lists that
        // the later steps consume.
        DynamicObject originPolicy = ruleListDy.getDynamicObject("policy");
        DynamicObjectCollection originRuleCol = originPolicy.getDynamicObjectCollection("entryrulelist");
        DynamicObjectCollection currentRuleCol = ruleListDy.getDynamicObjectCollection("entryrulelist");
        DynamicObjectCollection newRules = new DynamicObjectCollection();
        DynamicObjectCollection modifyRules = new DynamicObjectCollection();
        DynamicObjectCollection deleteRules = new DynamicObjectCollection();
        DynamicObjectCollection disableRules = new DynamicObjectCollection();
        compareRules(originRuleCol, currentRuleCol, newRules, modifyRules, deleteRules, disableRules);
        // 处理策略下新增规则、修改规则、删除规则数据
        modifyRulesForPolicy(policyDy, newRules, modifyRules, deleteRules);
        // 记录策略下新增规则、修改规则、删除规则日志
        logRulesForModify(originPolicy, newRules, modifyRules, deleteRules);
        // History is written whether or not audit is on; the id lists for the runtime rebuild and
        // broadcast are produced only when it is off.
        boolean isAudit = HRBaseDataConfigUtil.getAudit("brm_policy_edit");
        if (!isAudit) {
            // 处理新增/修改/删除规则的保存，广播使用
            List<Long> newAndModifyIdList = Lists.newArrayListWithCapacity(newRules.size() + modifyRules.size());
            // Ids are read after modifyRulesForPolicy, so new rules report their freshly generated
            // ids, not the ids they arrived with.
            List<Long> newIdList = newRules.stream().map(rule -> rule.getLong("id")).collect(Collectors.toList());
            List<Long> modifyIdList = modifyRules.stream().map(rule -> rule.getLong("id")).collect(Collectors.toList());
            newAndModifyIdList.addAll(newIdList);
            newAndModifyIdList.addAll(modifyIdList);
            // 分组待删除规则 simpleKey-ids
            Map<String, List<Long>> deleteIdMap = Maps.newHashMapWithExpectedSize(16);
            // Deleted rules are grouped under the simple key of their own app and scene, each key
            // mapping to a list of rule ids.
            deleteRules.forEach(rule -> joinDeleteRuleIdMap(rule, deleteIdMap));
            // 筛选不需要进行模板转换的设计时规则
            Set<Long> needNotTransRuleIds = collectNeedNotTransRuleIds(currentRuleCol, originRuleCol);
            // 变为不启用的规则也加入删除 map 中，以便删除其运行时规则并广播移除
            disableRules.forEach(rule -> joinDeleteRuleIdMap(rule, deleteIdMap));
            // Rules needing no conversion, such as rename-only edits or rules that are disabled
            // now, are dropped from the broadcast list. Example: new rule 21 and modified rules 5
            // and 6, with 6 only renamed, leave [21, 5].
            newAndModifyIdList.removeAll(needNotTransRuleIds);
            // Flattens the map so the runtime records of deleted and newly disabled rules are
            // removed now, inside the transaction.
            Set<Long> delRulesIds = deleteIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            // 删除设计时规则关联的运行时规则
            deleteRuntimeRuleByDesignRule(delRulesIds);
            // Empty lists are stored as empty strings so that broadcast can skip them.
            // needNotTransRuleIds is always JSON, and ruleDeleteMap is "{}" when nothing was
            // deleted, which broadcast also checks.
            getOption().setVariableValue("newAndModifyIdList", newAndModifyIdList.size() > 0 ? SerializationUtils.toJsonString(newAndModifyIdList) : "");
            getOption().setVariableValue("deleteIdList", delRulesIds.size() > 0 ? SerializationUtils.toJsonString(delRulesIds) : "");
            getOption().setVariableValue("needNotTransRuleIds", SerializationUtils.toJsonString(needNotTransRuleIds));
            getOption().setVariableValue("ruleDeleteMap", SerializationUtils.toJsonString(deleteIdMap));
        }
    }

    /**
     * 处理策略下新增规则、修改规则、删除规则数据
     *
     * @param policyDy 保存策略
     * @param newRules 新增规则列表
     * @param modifyRules 修改规则列表
     * @param deleteRules 删除规则列表
     */
    private void modifyRulesForPolicy(DynamicObject policyDy, DynamicObjectCollection newRules, DynamicObjectCollection modifyRules, DynamicObjectCollection deleteRules) {
        // Applies the diff to the stored policy entries. New rules get one batch of ids from the
        // brm_ruledesign sequence, and each id is written to both the new policy entry and the
        // edited rule, so later steps and the history log see the same id.
        DynamicObjectCollection ruleCol = policyDy.getDynamicObjectCollection("entryrulelist");
        // 处理新增规则并主键重计算
        if (newRules.size() > 0) {
            int index = 0;
            long[] pkIds = ORM.create().genLongIds("brm_ruledesign", newRules.size());
            HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
            for (DynamicObject newRule : newRules) {
                DynamicObject ruleDy = policyHelper.generateEmptyEntryDynamicObject("entryrulelist");
                ruleDy.set("id", pkIds[index]);
                newRule.set("id", pkIds[index]);
                setRuleFields(ruleDy, newRule);
                ruleCol.add(ruleDy);
                index++;
            }
        }
        // 处理修改规则
        modifyRules.forEach(modifyRule -> {
            // Every modified id must exist in the stored entry list, otherwise get() throws
            // NoSuchElementException. getLong returns primitive longs, so == compares values.
            DynamicObject rule = ruleCol.stream().filter(ruleDy -> ruleDy.getLong("id") == modifyRule.getLong("id")).findFirst().get();
            setRuleFields(rule, modifyRule);
        });
        // 处理删除规则
        Set<Long> delIdSet = deleteRules.stream().map(rule -> rule.getLong("id")).collect(Collectors.toSet());
        // Entries whose id belongs to a deleted rule are removed in place from the policy's
        // collection.
        ruleCol.removeIf(ruleDy -> delIdSet.contains(ruleDy.getLong("id")));

        // Modifier and time are stamped even when the diff is empty.
        policyDy.set("modifier", RequestContext.get().getCurrUserId());
        policyDy.set("modifytime", new Date());
    }

    /**
     * 规则字段赋值
     *
     * @param ruleDy 待赋值规则
     * @param setRule 赋值来源规则
     */
    private void setRuleFields(DynamicObject ruleDy, DynamicObject setRule) {
        // Copies twelve fields, seq included, but never the id, which callers set or match on
        // separately.
        ruleDy.set("seq", setRule.get("seq"));
        ruleDy.set("rulenumber", setRule.get("rulenumber"));
        ruleDy.set("rulename", setRule.get("rulename"));
        ruleDy.set("ruledescription", setRule.get("ruledescription"));
        ruleDy.set("ruleenable", setRule.get("ruleenable"));
        ruleDy.set("templatenumber", setRule.get("templatenumber"));
        ruleDy.set("rulebizapp", setRule.get("rulebizapp"));
        ruleDy.set("rulescene", setRule.get("rulescene"));
        ruleDy.set("ruleorder", setRule.get("ruleorder"));
        ruleDy.set("filtercondition", setRule.get("filtercondition"));
        ruleDy.set("filterresult", setRule.get("filterresult"));
        ruleDy.set("adminorg", setRule.get("adminorg"));
    }

    /**
     * 设置策略的业务应用编码和场景编码
     *
     * @param policyDy 策略
     */
    private void setAppIdAndSceneNum(DynamicObject policyDy) {
        // Both references must be set on the policy. The numbers stored here are combined into the
        // simple key that broadcast uses for updated rules.
        String appId = policyDy.getDynamicObject("bizappid").getString("number");
        String sceneNum = policyDy.getDynamicObject("scene").getString("number");
        this.getOption().setVariableValue("bizappid", appId);
        this.getOption().setVariableValue("scene", sceneNum);
    }

    /**
     * 筛选不需要进行模板转换的规则
     *
     *  1.当前规则不启用：加入结果
     *  2.由不启用变为启用：不加入
     *  3.执行顺序、条件、结果、行政组织都相同的规则：加入结果
     *
     * @param currentRules 当前规则
     * @param originRules 之前规则
     * @return 不需要进行模板转换的规则 Id 集合
     */
    private Set<Long> collectNeedNotTransRuleIds(DynamicObjectCollection currentRules, DynamicObjectCollection originRules) {
        // Scans the stored rules for each edited rule by id, so rules with no stored match, such
        // as new ones, are never added. Name and description are not compared, so a rename alone
        // still counts as needing no conversion. Example: stored rule 4, enabled with order 2, and
        // edited rule 4, enabled with order 2 and identical condition, result and admin orgs, is
        // added; changing its order to 3 leaves it out.
        Set<Long> result = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject currentRule : currentRules) {
            final long currentRuleId = currentRule.getLong("id");
            for (DynamicObject originRule : originRules) {
                final long originRuleId = originRule.getLong("id");
                if (currentRuleId != originRuleId) {
                    continue;
                }
                // 由不启用变为启用的规则需要重新转换
                boolean disableToEnable = !originRule.getBoolean("ruleenable") && currentRule.getBoolean("ruleenable");
                if (disableToEnable) {
                    continue;
                }
                // 执行顺序
                final int currentOrder = currentRule.getInt("ruleorder");
                // 流转条件
                final String currentCondition = currentRule.getString("filtercondition");
                // 决策结果
                final String currentResult = currentRule.getString("filterresult");

                // 执行顺序
                final int originOrder = originRule.getInt("ruleorder");
                // 流转条件
                final String originCondition = originRule.getString("filtercondition");
                // 决策结果
                final String originResult = originRule.getString("filterresult");

                // Checked after the disabled-to-enabled case, so a rule that is disabled now is
                // added whatever else changed.
                if (!currentRule.getBoolean("ruleenable")) {
                    // 第一种类型
                    result.add(currentRuleId);
                    break;
                }

                if (currentOrder != originOrder) {
                    // 排序状态不一样，不过滤
                    continue;
                }
                if (!HRStringUtils.equals(currentCondition, originCondition)) {
                    // 条件不一样，不过滤
                    continue;
                }

                if (!HRStringUtils.equals(currentResult, originResult)) {
                    // 结果不一样，需要进行转换
                    continue;
                }

                if (!RuleTransferUtil.isAdminOrgEquals(originRule.getDynamicObjectCollection("adminorg"),
                    currentRule.getDynamicObjectCollection("adminorg"))) {
                    // 映射组织发生变化，需要进行更新
                    continue;
                }
                // Reached only when order, condition, result and admin orgs all match. A failed
                // check above continues to the other stored rules instead, which leaves the rule
                // out unless a later stored rule has the same id.
                result.add(currentRuleId);
                break;
            }
        }
        return result;
    }

    /**
     * 根据设计时规则，删除运行时的规则对象
     *
     * @param deleteIdSet 设计时规则的ID
     */
    private void deleteRuntimeRuleByDesignRule(Set<Long> deleteIdSet) {
        // Returns without a delete call when there is nothing to remove; otherwise every runtime
        // record whose ruledesignid is in the set is deleted.
        if (deleteIdSet.isEmpty()) {
            return;
        }
        HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");
        QFilter qFilter = new QFilter("ruledesignid", "in", deleteIdSet);
        runtimeRuleHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * 规则对比
     *
     * @param originRules 初始规则列表
     * @param currentRules 修改后规则列表
     * @param newRules 新增的规则列表
     * @param modifyRules 修改的规则列表
     * @param deleteRules 删除的规则列表
     * @param disableRules 生效状态由 true 变为 false 的规则列表
     */
    private void compareRules(DynamicObjectCollection originRules, DynamicObjectCollection currentRules,
        DynamicObjectCollection newRules, DynamicObjectCollection modifyRules, DynamicObjectCollection deleteRules,
        DynamicObjectCollection disableRules) {
        // Duplicate ids keep the later rule in each map. The loops walk the collections rather
        // than the maps, so several edited rules that share an id absent from the stored list are
        // all added as new.
        Map<Long, DynamicObject> originMap = originRules.stream()
            .collect(Collectors.toMap(rule -> rule.getLong("id"), Function.identity(), (first, second) -> second));
        Map<Long, DynamicObject> currentMap = currentRules.stream()
            .collect(Collectors.toMap(rule -> rule.getLong("id"), Function.identity(), (first, second) -> second));
        Set<Long> ruleNameChangeSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject currentRule : currentRules) {
            DynamicObject originRule = originMap.get(currentRule.getLong("id"));
            if (originRule == null) {
                newRules.add(currentRule);
            } else {
                if (isChangedRule(originRule, currentRule)) {
                    modifyRules.add(currentRule);
                    // 判断规则名称是否发生变化
                    if (isChangeRuleName(originRule, currentRule)) {
                        ruleNameChangeSet.add(currentRule.getLong("id"));
                    }
                    // 记录变为不启用状态的规则
                    if ("true".equals(originRule.getString("ruleenable"))
                        && "false".equals(currentRule.getString("ruleenable"))) {
                        // Compares the string forms of ruleenable, so only a true-to-false change
                        // marks a rule disabled; such rules also stay in modifyRules.
                        disableRules.add(currentRule);
                    }
                }
            }
        }
        // Written even when empty; only rules already counted as modified can appear here.
        getOption().setVariableValue("ruleNameChangeIdList", ruleNameChangeSet.toString());
        // A stored rule whose id no longer appears among the edited rules is deleted, and the
        // stored object, not an edited copy, goes into deleteRules.
        for (DynamicObject originRule : originRules) {
            DynamicObject currentRule = currentMap.get(originRule.getLong("id"));
            if (currentRule == null) {
                deleteRules.add(originRule);
            }
        }
    }

    /**
     * 待删除运行时规则 组装和分组
     * @param rule 规则
     * @param deleteIdMap 待删除运行时规则 Map <key,ruleIdList>
     */
    private void joinDeleteRuleIdMap(DynamicObject rule, Map<String, List<Long>> deleteIdMap) {
        // Both the app and scene references must be set. getOrDefault does not store the new list,
        // so the put registers it, and rules with the same app and scene share one list.
        String mapKey = RuleNamesTool.getSimpleKey(
            rule.getDynamicObject("rulebizapp").getString("number"),
            rule.getDynamicObject("rulescene").getString("number"));
        List<Long> idList = deleteIdMap.getOrDefault(mapKey, Lists.newArrayListWithCapacity(16));
        idList.add(rule.getLong("id"));
        deleteIdMap.put(mapKey, idList);
    }

    /**
     * 判断是否修改了规则名称
     *
     * @param originRule 初始规则
     * @param currentRule 修改后的规则
     * @return true-修改了规则名称，false-没有修改规则名称
     */
    private boolean isChangeRuleName(DynamicObject originRule, DynamicObject currentRule) {
        return !HRStringUtils.equals(originRule.getString("rulename"), currentRule.getString("rulename"));
    }

    /**
     * 是否是修改的规则
     *
     * @param originRule 初始规则
     * @param currentRule 修改后的规则
     * @return true-修改的规则，false-未修改的规则
     */
    private boolean isChangedRule(DynamicObject originRule, DynamicObject currentRule) {
        // A rule counts as changed when any of name, order, description, condition, result,
        // enabled state or admin orgs differs. Seq, number, template and the app or scene
        // references are not compared, so a change to only those is neither applied to the policy
        // nor logged.
        return !HRStringUtils.equals(originRule.getString("rulename"), currentRule.getString("rulename"))
            || originRule.getInt("ruleorder") != currentRule.getInt("ruleorder")
            || !HRStringUtils.equals(originRule.getString("ruledescription"),
            currentRule.getString("ruledescription"))
            || !HRStringUtils.equals(originRule.getString("filtercondition"),
            currentRule.getString("filtercondition"))
            || !HRStringUtils.equals(originRule.getString("filterresult"), currentRule.getString("filterresult"))
            || !HRStringUtils.equals(originRule.getString("ruleenable"), currentRule.getString("ruleenable"))
            || !RuleTransferUtil.isAdminOrgEquals(originRule.getDynamicObjectCollection("adminorg"),
            currentRule.getDynamicObjectCollection("adminorg"));
    }

    /**
     * 记录策略下新增规则、修改规则、删除规则日志
     *
     * @param policyDy 策略
     * @param newRules 新增规则
     * @param modifyRules 修改规则
     * @param deleteRules 删除规则
     */
    private void logRulesForModify(DynamicObject policyDy, DynamicObjectCollection newRules, DynamicObjectCollection modifyRules,
                                   DynamicObjectCollection deleteRules) {
        // Each history row records the policy, the rule id, number and name, and one of "new",
        // "modify" or "delete", all stamped with one time and the operator from getUserId. New
        // rules already carry their generated ids because modifyRulesForPolicy ran first, and all
        // rows are saved in one call.
        long policyId = policyDy.getLong("id");
        String policyNumber = policyDy.getString("number");
        Date now = new Date();
        String operator = RequestContext.get().getUserId();
        HRBaseServiceHelper ruleHisHelper = new HRBaseServiceHelper("brm_rule_his");
        DynamicObjectCollection ruleHisCol = new DynamicObjectCollection();
        buildRuleHisDy("new", newRules, ruleHisHelper, policyId, policyNumber, now, operator, ruleHisCol);
        buildRuleHisDy("modify", modifyRules, ruleHisHelper, policyId, policyNumber, now, operator, ruleHisCol);
        buildRuleHisDy("delete", deleteRules, ruleHisHelper, policyId, policyNumber, now, operator, ruleHisCol);
        ruleHisHelper.save(ruleHisCol);
    }

    private void buildRuleHisDy(String operation, DynamicObjectCollection rules, HRBaseServiceHelper ruleHisHelper,
                                long policyId, String policyNumber, Date now, String operator, DynamicObjectCollection ruleHisCol) {
        // One row per rule; an empty list adds nothing.
        for (DynamicObject rule : rules) {
            DynamicObject ruleHisDy = ruleHisHelper.generateEmptyDynamicObject();
            ruleHisDy.set("policyid", policyId);
            ruleHisDy.set("policynumber", policyNumber);
            ruleHisDy.set("rule", rule.getLong("id"));
            ruleHisDy.set("number", rule.getString("rulenumber"));
            ruleHisDy.set("name", rule.get("rulename"));
            ruleHisDy.set("operate", operation);
            ruleHisDy.set("operatetime", now);
            ruleHisDy.set("operator", operator);
            ruleHisCol.add(ruleHisDy);
        }
    }

    /**
     * 预编译规则集合
     * @param runtimeRuleMap 运行时规则 kbaseKey-规则集
     */
    private void preCompileRules(Map<String, DynamicObjectCollection> runtimeRuleMap) {
        // An empty map, meaning no rule was rebuilt, skips the remote call.
        if (runtimeRuleMap.isEmpty()) {
            return;
        }
        // Only an explicit Boolean.FALSE counts as failure; null or any other result lets the save
        // go on.
        Object result = HRMServiceHelper.invokeHRMPService("bree", "IBREERuleCompileService",
            "preCompileRules", new Object[]{runtimeRuleMap});
        if (Boolean.FALSE.equals(result)) {
            throw new KDBizException(ResManager.loadKDString("保存失败，规则配置有误。", "RuleListOp_1", "hrmp-brm-opplugin"));
        }
    }

    private void broadcast() {
        // 广播更改/新增规则
        try {
            // Runs after the commit, so failures are only logged and the save stands. New and
            // updated ids are sent under the simple key built from the app and scene numbers
            // stored by setAppIdAndSceneNum.
            String newAndModifyIdStr = this.getOption().getVariableValue("newAndModifyIdList");
            if (HRStringUtils.isNotEmpty(newAndModifyIdStr)) {
                String bizAppId = getOption().getVariableValue("bizappid");
                String sceneNum = getOption().getVariableValue("scene");
                String simpleKey = RuleNamesTool.getSimpleKey(bizAppId, sceneNum);
                MessageUtil.updateRules(simpleKey, newAndModifyIdStr);
            }
        } catch (ORMDesignException exception) {
            LOGGER.error(exception);
        }

        // 广播删除规则
        try {
            // The first block catches only ORMDesignException, so other errors there propagate,
            // while this block catches every exception. The delete map is sent only when it holds
            // at least one key.
            String deleteIdMapStr = this.getOption().getVariableValue("ruleDeleteMap");
            if (HRStringUtils.isNotEmpty(deleteIdMapStr) && !"{}".equals(deleteIdMapStr)) {
                MessageUtil.removeRules(deleteIdMapStr);
            }
        } catch (Exception exp) {
            LOGGER.error(exp);
        }
    }
}
