// 宿主平台替身（stand-in for the host platform）：操作插件事件参数的公共部分。
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 操作插件事件参数
 */
public class OperationArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    /**
     * 构造参数
     *
     * @param operationKey 操作标识
     * @param dataEntities 数据实体
     */
    public OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    /**
     * 获取操作标识
     *
     * @return 操作标识
     */
    public String getOperationKey() {
        return operationKey;
    }

    /**
     * 获取数据实体
     *
     * @return 数据实体
     */
    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
