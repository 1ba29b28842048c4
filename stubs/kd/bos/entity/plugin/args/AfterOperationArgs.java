// 宿主平台替身（stand-in for the host platform）：事务提交后事件参数。
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 事务提交后事件参数
 */
public class AfterOperationArgs extends OperationArgs {

    /**
     * 构造参数
     *
     * @param operationKey 操作标识
     * @param dataEntities 数据实体
     */
    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
