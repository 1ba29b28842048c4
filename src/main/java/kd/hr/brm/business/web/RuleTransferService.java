/*
 * Turns one design-time rule into Drools rule text by filling a template resource. The
 * filter-condition JSON and the rule's admin orgs become a comma-separated condition list. The
 * result JSON becomes result.put lines. Package, rule name, agenda group and salience come from
 * the app/scene key, the rule ID, the policy number and the rule order.
 */
package kd.hr.brm.business.web;

import com.google.common.io.Resources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.brm.common.tools.RuleNamesTool;

/**
 * 设计时规则转运行时规则服务
 */
public class RuleTransferService {

    /**
     * 以模板把设计时规则转为一条 DRL 运行时规则
     *
     * @param policy 策略
     * @param designRule 设计时规则
     * @param sceneNum 场景编码
     * @param app 业务应用编码
     * @param template 模板资源路径
     * @return 运行时规则内容
     * @throws IOException 模板读取失败
     */
    public static String getRuleRuntimeContent(DynamicObject policy, DynamicObject designRule, String sceneNum,
        String app, String template) throws IOException {
        // Collects the text of each condition; they are joined with ", " into ${conditions}.
        List<String> conditions = new ArrayList<>();
        // Each item is a JSON object with param, operator and value.
        for (Map<String, Object> condition : readItems(designRule.getString("filtercondition"))) {
            // Param and value are JSON-encoded, so strings are quoted and numbers stay bare. The
            // operator is inserted verbatim. For example,
            // {"param":"level","operator":">=","value":6} becomes this["level"] >= 6.
            conditions.add("this[" + SerializationUtils.toJsonString(condition.get("param")) + "] "
                + condition.get("operator") + " " + SerializationUtils.toJsonString(condition.get("value")));
        }
        DynamicObjectCollection adminOrgs = designRule.getDynamicObjectCollection("adminorg");
        // The org condition is added last and only when orgs exist. Orgs 100 and 102 give
        // this["adminorg"] in (100, 102).
        if (!adminOrgs.isEmpty()) {
            conditions.add("this[\"adminorg\"] in ("
                + adminOrgs.stream().map(adminOrg -> adminOrg.getString("id")).collect(Collectors.joining(", ")) + ")");
        }
        StringBuilder results = new StringBuilder();
        // Each result item becomes an indented line, e.g. result.put("grade", "A"); followed by a
        // newline.
        for (Map<String, Object> result : readItems(designRule.getString("filterresult"))) {
            results.append("    result.put(").append(SerializationUtils.toJsonString(result.get("param"))).append(", ")
                .append(SerializationUtils.toJsonString(result.get("value"))).append(");\n");
        }
        // The template is read from the classpath relative to this class. String.replace swaps
        // every occurrence of each placeholder. Salience is the negated rule order, so order 1
        // gives -1 and order 3 gives -3, and the lower order takes precedence under Drools'
        // higher-salience-first rule.
        return Resources.toString(Resources.getResource(RuleTransferService.class, template), StandardCharsets.UTF_8)
            .replace("${package}", RuleNamesTool.getPackageDefaultName(RuleNamesTool.getSimpleKey(app, sceneNum)))
            .replace("${ruleName}", designRule.getString("id"))
            .replace("${agendaGroup}", policy.getString("number"))
            .replace("${salience}", String.valueOf(-designRule.getInt("ruleorder")))
            .replace("${conditions}", String.join(", ", conditions))
            .replace("${results}", results);
    }

    /**
     * 读取条件或结果的 JSON 数组，空白文本为空数组
     *
     * @param json JSON 数组文本
     * @return 条件或结果项
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> readItems(String json) {
        // Null or whitespace-only text gives an empty list, so " [ ] " still parses to an empty
        // list. Non-JSON text makes fromJsonString throw.
        return json == null || json.trim().isEmpty() ? Collections.emptyList()
            : SerializationUtils.fromJsonString(json, List.class);
    }
}
