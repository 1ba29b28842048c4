// 宿主平台替身（stand-in for the host platform）：错误码。
package kd.bos.exception;

/**
 * 错误码
 */
public class ErrorCode {

    private final String code;
    private final String message;

    /**
     * 构造错误码
     *
     * @param code 错误码
     * @param message 错误信息
     */
    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * 获取错误信息
     *
     * @return 错误信息
     */
    public String getMessage() {
        return message;
    }
}
