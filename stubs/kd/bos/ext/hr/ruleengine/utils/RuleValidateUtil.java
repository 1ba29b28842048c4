// 宿主平台替身（stand-in for the host platform）：规则引擎校验工具。
package kd.bos.ext.hr.ruleengine.utils;

/**
 * 规则校验工具
 */
public class RuleValidateUtil {

    /**
     * 判断决策条件是否为空
     *
     * @param condition 条件 JSON 数组文本
     * @return 空白文本或无元素的数组为 true
     */
    public static boolean isDecisionSetConditionEmpty(String condition) {
        return condition == null || condition.replaceAll("\\s", "").matches("(\\[])?");
    }
}
