// 宿主平台替身（stand-in for the host platform）：操作插件基类。
package kd.hr.hbp.opplugin.web;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 操作插件基类
 */
public class HRDataBaseOp {

    private final OperateOption option = new OperateOption();

    /**
     * 事务开始
     *
     * @param args 事务开始参数
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
    }

    /**
     * 事务提交后
     *
     * @param args 事务提交后参数
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
    }

    /**
     * 获取本插件实例整个操作共用的操作选项
     *
     * @return 操作选项
     */
    public OperateOption getOption() {
        return option;
    }
}
