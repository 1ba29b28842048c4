// 宿主平台替身（stand-in for the host platform）：业务异常。
package kd.bos.exception;

/**
 * 业务异常
 */
public class KDBizException extends RuntimeException {

    /**
     * 以文本构造
     *
     * @param message 异常信息
     */
    public KDBizException(String message) {
        super(message);
    }

    /**
     * 以错误码构造，保留原异常
     *
     * @param cause 原异常
     * @param errorCode 错误码
     */
    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }
}
