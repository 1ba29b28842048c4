// 宿主平台替身（stand-in for the host platform）：操作选项，保存操作内共享的变量。
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * 操作选项
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    /**
     * 获取变量值
     *
     * @param name 变量名
     * @return 变量值，未设置时为 null
     */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    /**
     * 设置变量值
     *
     * @param name 变量名
     * @param value 变量值
     */
    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
