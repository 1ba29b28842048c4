// 宿主平台替身（stand-in for the host platform）：事务开始事件参数。
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 事务开始事件参数
 */
public class BeginOperationTransactionArgs extends OperationArgs {

    private boolean cancelOperation;

    /**
     * 构造参数
     *
     * @param operationKey 操作标识
     * @param dataEntities 数据实体
     */
    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /**
     * 设置是否取消操作
     *
     * @param cancelOperation 是否取消
     */
    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }
}
