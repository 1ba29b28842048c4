// 宿主平台替身（stand-in for the host platform）：请求上下文，持有宿主设置的当前用户。
package kd.bos.context;

/**
 * 请求上下文
 */
public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();
    private long currUserId;

    /**
     * 获取当前请求上下文
     *
     * @return 请求上下文
     */
    public static RequestContext get() {
        return CONTEXT;
    }

    /**
     * 获取当前用户ID
     *
     * @return 当前用户ID
     */
    public long getCurrUserId() {
        return currUserId;
    }

    /**
     * 获取当前用户ID文本
     *
     * @return 当前用户ID文本
     */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /**
     * 设置当前用户（由宿主调用）
     *
     * @param currUserId 当前用户ID
     */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
