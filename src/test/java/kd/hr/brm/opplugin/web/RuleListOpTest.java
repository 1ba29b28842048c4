/*
 * Runs the savepolicy operation through OperationHost.savePolicy, then reads the store back to
 * check design rules, brm_rule_his history, brm_ruleruntime rows, brm_targetref rows and the rule
 * engine's loaded-rule map. setUp resets the store and the static loaded-rule map, then reloads
 * the example file, so each test starts from the same data. assertRefused compares store snapshots
 * to prove that a rejected save wrote nothing. The audit.brm_policy_edit system property switches
 * one test into audit mode, and tearDown clears it.
 */
package kd.hr.brm.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.OperationHost;
import kd.bos.ext.hr.ruleengine.service.BreeRuleService;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 规则列表保存操作测试：经宿主替身按 example/savepolicy.json 执行 savepolicy
 */
class RuleListOpTest {

    /**
     * The stored policy from the example file that every save targets; savePolicy reloads it from
     * the store on each call.
     */
    private static final long POLICY_ID = 1001L;
    /**
     * The parsed example file, kept so exampleRules can hand each save a fresh copy of the edited
     * rule list.
     */
    private DynamicObject input;

    /**
     * 清空库和规则引擎，载入示例文件
     */
    @BeforeEach
    void setUp() throws IOException {
        // Emptying the store first stops rows written by an earlier test from leaking into this
        // one.
        HRBaseServiceHelper.restore(new HashMap<>());
        // The loaded-rule map is a static field shared by all tests, so it must be cleared by
        // hand.
        BreeRuleService.getLoadedRules().clear();
        // Also writes the file's store section into the store and sets the current user.
        input = OperationHost.loadInput("example/savepolicy.json");
    }

    /**
     * 关闭审核
     */
    @AfterEach
    void tearDown() {
        // Cleared so audit mode applies only inside the test that sets it.
        System.clearProperty("audit.brm_policy_edit");
    }

    /**
     * 无条件或无行政组织的规则被拒绝，库不变
     */
    @Test
    void refusesRuleWithoutConditionOrWithoutAdminOrg() {
        DynamicObjectCollection rules = storedRules();
        // Whitespace around an empty JSON array still counts as a rule with no conditions.
        rules.get(0).set("filtercondition", " [ ] ");
        assertRefused("操作失败，存在没有条件的规则。", rules);

        // Changed in the stored policy; it takes effect because savePolicy reads the policy from
        // the store on every call.
        setPolicy("enableminfirst", true);
        // The original orgs are kept so they can be put back at the end, showing that the same
        // list passes once they are restored.
        DynamicObjectCollection adminOrgs = rules.get(1).getDynamicObjectCollection("adminorg");
        rules.get(1).set("adminorg", new DynamicObjectCollection());
        assertRefused("操作失败，存在行政组织为空的规则，请检查。", rules);
        rules.get(1).set("adminorg", adminOrgs);
        assertEquals("savepolicy ok", OperationHost.savePolicy(POLICY_ID, rules));
    }

    /**
     * 新增、修改、删除、停用规则的保存
     */
    @Test
    void savesNewModifiedDeletedAndDisabledRules() {
        // The expected outcome of the example edit: 2001 and 2003 kept, 2002 removed, new rule
        // R004 added, 2001's condition now mentions 6, and 2003 disabled.
        assertEquals("savepolicy ok", OperationHost.savePolicy(POLICY_ID, exampleRules()));

        DynamicObjectCollection rules = storedRules();
        long newId = rules.get(2).getLong("id");
        assertEquals(Arrays.asList(2001L, 2003L), Arrays.asList(rules.get(0).getLong("id"), rules.get(1).getLong("id")));
        // getLong yields 0 for a missing id, so a nonzero value means the save assigned one.
        assertNotEquals(0L, newId);
        assertEquals("R004", rules.get(2).getString("rulenumber"));
        assertTrue(rules.get(0).getString("filtercondition").contains("6"));
        assertFalse(rules.get(1).getBoolean("ruleenable"));

        // Groups history rows by their operate value into sets of rule IDs, e.g. new→{newId},
        // modify→{2001, 2003}, delete→{2002}.
        Map<String, Set<Long>> history = Arrays.stream(rows("brm_rule_his")).collect(Collectors.groupingBy(
            his -> his.getString("operate"), Collectors.mapping(his -> his.getLong("rule"), Collectors.toSet())));
        assertEquals(Collections.singleton(newId), history.get("new"));
        assertEquals(new HashSet<>(Arrays.asList(2001L, 2003L)), history.get("modify"));
        assertEquals(Collections.singleton(2002L), history.get("delete"));

        Map<Long, DynamicObject> runtime = runtimeByDesignRule();
        // Only 2001 and the new rule have runtime rows after the save: 2003 is disabled and 2002
        // is deleted.
        assertEquals(new TreeSet<>(Arrays.asList(2001L, newId)), new TreeSet<>(runtime.keySet()));
        // Runtime row 3001 survives, so 2001's runtime rule was updated under its existing ID.
        assertEquals(3001L, runtime.get(2001L).getLong("id"));
        // The expected text has the same shape RuleTransferService builds: filter conditions
        // first, then the org condition, joined by ", ".
        assertTrue(runtime.get(2001L).getString("rulecontent").contains("Map(this[\"level\"] >= 6, this[\"adminorg\"] in (100))"));
        // The kbase key has RuleNamesTool.getSimpleKey's app_scene form.
        assertEquals("hrpi_salary", runtime.get(newId).getString("kbasekey"));
        // The DRL rule name is the design rule's ID.
        assertTrue(runtime.get(newId).getString("rulecontent").contains("rule \"" + newId + "\""));

        // One "ruleid:adminorg" entry per enabled rule per org. Disabled 2003 contributes none.
        assertEquals(new TreeSet<>(Arrays.asList("2001:100", newId + ":102")), Arrays.stream(rows("brm_targetref"))
            .map(ref -> ref.getLong("ruleid") + ":" + ref.getLong("adminorg")).collect(Collectors.toCollection(TreeSet::new)));
    }

    /**
     * 仅改名只更新运行时规则名称，其余运行时规则不动
     */
    @Test
    void renameAloneRenamesRuntimeRuleAndLeavesOthersUntouched() {
        Map<Long, DynamicObject> before = runtimeByDesignRule();
        DynamicObjectCollection rules = storedRules();
        // Only the name changes; conditions, orgs and the enable flag stay as stored.
        rules.get(0).set("rulename", "新名称");
        assertEquals("savepolicy ok", OperationHost.savePolicy(POLICY_ID, rules));

        Map<Long, DynamicObject> after = runtimeByDesignRule();
        assertEquals("新名称", after.get(2001L).getString("rulename"));
        // Content is unchanged, so a rename alone does not regenerate the DRL.
        assertEquals(before.get(2001L).getString("rulecontent"), after.get(2001L).getString("rulecontent"));
        // DynamicObject is a map here, so this compares every field of the untouched runtime row.
        assertEquals(before.get(2002L), after.get(2002L));
        // Nothing is sent to the engine when only a name changes.
        assertTrue(BreeRuleService.getLoadedRules().isEmpty());
    }

    /**
     * 编译错误和转换错误中止保存，库不变
     */
    @Test
    void buildAndConversionErrorsWriteNothing() {
        DynamicObjectCollection rules = storedRules();
        // Valid JSON with an operator Drools cannot parse: conversion succeeds, but compilation
        // fails.
        rules.get(0).set("filtercondition", "[{\"param\":\"level\",\"operator\":\"=>\",\"value\":6}]");
        assertRefused("保存失败，规则配置有误。", rules);
        // Not JSON at all, so parsing the condition fails before any DRL exists.
        rules.get(0).set("filtercondition", "level >= 6");
        assertRefused("保存失败，规则转换错误。", rules);
    }

    /**
     * 审核时不处理运行时规则
     */
    @Test
    void auditSavesPolicyHistoryAndTargetRefsButNoRuntimeRule() {
        System.setProperty("audit.brm_policy_edit", "true");
        // Read before the save so the later array comparison proves runtime rows were left exactly
        // as they were.
        DynamicObject[] runtimeBefore = rows("brm_ruleruntime");
        assertEquals("savepolicy ok", OperationHost.savePolicy(POLICY_ID, exampleRules()));

        assertArrayEquals(runtimeBefore, rows("brm_ruleruntime"));
        assertEquals(3, storedRules().size());
        // Four history rows match the example edit: one new, two modified, one deleted.
        assertEquals(4, rows("brm_rule_his").length);
        // Two mappings: 2001 with org 100, and the new rule with org 102.
        assertEquals(2, rows("brm_targetref").length);
        assertTrue(BreeRuleService.getLoadedRules().isEmpty());
    }

    /**
     * 仅已启用且状态为 C 的策略在提交后广播
     */
    @Test
    void broadcastsAfterCommitOnlyForEnabledPolicyInStatusC() {
        // Snapshot taken so the second save starts from the same data as the first, with enable
        // restored.
        Map<String, Map<Long, DynamicObject>> store = HRBaseServiceHelper.snapshot();
        // Preloads the engine map so the test can see whether rules 2002 and 2003 get removed.
        BreeRuleService.getLoadedRules().put("hrpi_salary", new TreeSet<>(Arrays.asList(2002L, 2003L)));
        setPolicy("enable", "0");
        assertEquals("savepolicy ok", OperationHost.savePolicy(POLICY_ID, exampleRules()));
        // With enable "0", the preloaded map is left exactly as it was.
        assertEquals("{hrpi_salary=[2002, 2003]}", BreeRuleService.getLoadedRules().toString());

        HRBaseServiceHelper.restore(store);
        assertEquals("savepolicy ok", OperationHost.savePolicy(POLICY_ID, exampleRules()));
        // After a broadcast, 2002 and 2003 have been removed and 2001 plus the new rule loaded;
        // TreeMap and TreeSet make the string's order stable.
        assertEquals("{hrpi_salary=[2001, " + storedRules().get(2).getLong("id") + "]}",
            BreeRuleService.getLoadedRules().toString());
    }

    /**
     * 断言保存被拒绝且库未改变
     *
     * @param message 拒绝信息
     * @param rules 编辑后的规则列表
     */
    private void assertRefused(String message, DynamicObjectCollection rules) {
        // Snapshot taken before the call so any partial write would show up as a difference.
        Map<String, Map<Long, DynamicObject>> before = HRBaseServiceHelper.snapshot();
        assertEquals("savepolicy failed: " + message, OperationHost.savePolicy(POLICY_ID, rules));
        assertEquals(before, HRBaseServiceHelper.snapshot());
    }

    /**
     * 示例文件中编辑后的规则列表（副本）
     *
     * @return 规则列表
     */
    private DynamicObjectCollection exampleRules() {
        // copyOf deep-copies the rule list, so a test's edits never reach input and the next call
        // gets unedited rules.
        return (DynamicObjectCollection) DynamicObject.copyOf(
            input.getDynamicObjectCollection("saves").get(0).getDynamicObjectCollection("entryrulelist"));
    }

    /**
     * 修改库中策略的字段
     *
     * @param name 字段
     * @param value 值
     */
    private void setPolicy(String name, Object value) {
        // Loads and saves the policy through the store so the next savePolicy call sees the
        // change.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_policy_edit");
        DynamicObject policy = helper.loadSingle(POLICY_ID);
        policy.set(name, value);
        helper.saveOne(policy);
    }

    /**
     * 库中策略的规则
     *
     * @return 规则列表
     */
    private DynamicObjectCollection storedRules() {
        return new HRBaseServiceHelper("brm_policy_edit").loadSingle(POLICY_ID).getDynamicObjectCollection("entryrulelist");
    }

    /**
     * 库中运行时规则，按设计时规则ID
     *
     * @return 设计时规则ID-运行时规则
     */
    private Map<Long, DynamicObject> runtimeByDesignRule() {
        // toMap throws if two runtime rows share a ruledesignid, which also catches duplicate
        // runtime rules.
        return Arrays.stream(rows("brm_ruleruntime")).collect(Collectors.toMap(rule -> rule.getLong("ruledesignid"), Function.identity()));
    }

    /**
     * 库中实体的全部数据
     *
     * @param entity 实体标识
     * @return 数据
     */
    private DynamicObject[] rows(String entity) {
        // An empty filter array means no condition, so every row of the entity is returned.
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[0]);
    }
}
