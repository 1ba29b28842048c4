// 宿主平台替身（stand-in for the host platform）：多语言资源，原样返回文本。
package kd.bos.dataentity.resource;

/**
 * 多语言资源管理
 */
public class ResManager {

    /**
     * 加载多语言文本
     *
     * @param text 默认文本
     * @param resourceId 资源ID
     * @param systemType 资源所属工程
     * @return 文本
     */
    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }
}
