// 宿主平台替身（stand-in for the host platform）：按输入文件执行 savepolicy，只做平台在此操作中的那部分：
// 组装规则列表数据包，在事务中调用 beginOperationTransaction（异常时回滚内存库），提交后调用
// afterExecuteOperationTransaction。
package kd.bos.entity.operate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.ext.hr.ruleengine.service.BreeRuleService;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.opplugin.web.RuleListOp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 操作执行宿主
 */
public class OperationHost {

    private static final String[] PRINT_ENTITIES = {"brm_policy_edit", "brm_ruleruntime", "brm_rule_his", "brm_targetref"};

    /**
     * 执行输入文件中的各次保存，并打印结果和库中数据
     *
     * @param args 输入文件路径
     * @throws IOException 读取文件失败
     */
    public static void main(String[] args) throws IOException {
        DynamicObject input = loadInput(args[0]);
        for (DynamicObject save : input.getDynamicObjectCollection("saves")) {
            System.out.println(savePolicy(save.getLong("policy"), save.getDynamicObjectCollection("entryrulelist")));
            for (String entity : PRINT_ENTITIES) {
                System.out.println(entity + ": " + SerializationUtils.toJsonString(
                    new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[0])));
            }
            System.out.println("rule engine loaded rules: " + SerializationUtils.toJsonString(BreeRuleService.getLoadedRules()));
        }
    }

    /**
     * 读取输入文件：设置当前用户，并把 store 中的数据存入库
     *
     * @param path 输入文件路径
     * @return 输入数据
     * @throws IOException 读取文件失败
     */
    public static DynamicObject loadInput(String path) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        DynamicObject input = (DynamicObject) DynamicObject.copyOf(SerializationUtils.fromJsonString(json, Map.class));
        RequestContext.get().setCurrUserId(input.getLong("user"));
        input.getDynamicObject("store").forEach((entity, rows) ->
            new HRBaseServiceHelper(entity).save((DynamicObjectCollection) rows));
        return input;
    }

    /**
     * 以平台的方式执行一次 savepolicy
     *
     * @param policyId 策略ID
     * @param entryRuleList 编辑后的规则列表
     * @return 执行结果
     */
    public static String savePolicy(long policyId, DynamicObjectCollection entryRuleList) {
        DynamicObject ruleList = new DynamicObject();
        ruleList.set("policy", new HRBaseServiceHelper("brm_policy_edit").loadSingle(policyId));
        ruleList.set("entryrulelist", entryRuleList);
        DynamicObject[] dataEntities = {ruleList};
        RuleListOp op = new RuleListOp();
        // The snapshot is a deep copy of every entity's rows, taken before the plugin runs, so
        // restoring it on failure also drops rows saved by the failed call.
        Map<String, Map<Long, DynamicObject>> before = HRBaseServiceHelper.snapshot();
        try {
            op.beginOperationTransaction(new BeginOperationTransactionArgs("savepolicy", dataEntities));
        } catch (RuntimeException e) {
            HRBaseServiceHelper.restore(before);
            return "savepolicy failed: " + e.getMessage();
        }
        // This runs only when beginOperationTransaction returned without throwing, so a failed
        // save sends no rule load or remove calls.
        op.afterExecuteOperationTransaction(new AfterOperationArgs("savepolicy", dataEntities));
        return "savepolicy ok";
    }
}
