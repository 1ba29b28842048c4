// 宿主平台替身（stand-in for the host platform）：基础资料配置，审核开关取自系统属性 audit.<实体>。
package kd.hr.hbp.business.util;

/**
 * 基础资料配置工具
 */
public class HRBaseDataConfigUtil {

    /**
     * 判断实体是否启用审核
     *
     * @param entityNumber 实体标识
     * @return 系统属性 audit.实体标识 为 true 时为 true
     */
    public static boolean getAudit(String entityNumber) {
        return Boolean.getBoolean("audit." + entityNumber);
    }
}
