// 宿主平台替身（stand-in for the host platform）：日志工厂。
package kd.bos.logging;

/**
 * 日志工厂
 */
public class LogFactory {

    /**
     * 获取日志
     *
     * @param clazz 使用日志的类
     * @return 日志
     */
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }
}
