// 宿主平台替身（stand-in for the host platform）：日志，写到标准错误。
package kd.bos.logging;

/**
 * 日志
 */
public class Log {

    private final String name;

    /**
     * 构造日志
     *
     * @param name 日志名
     */
    public Log(String name) {
        this.name = name;
    }

    /**
     * 记录信息
     *
     * @param message 信息
     */
    public void info(String message) {
        System.err.println("INFO " + name + " - " + message);
    }

    /**
     * 记录异常
     *
     * @param throwable 异常
     */
    public void error(Throwable throwable) {
        System.err.println("ERROR " + name + " - " + throwable);
    }
}
