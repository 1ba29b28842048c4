package kd.hr.brm.common.tools;

/**
 * 规则命名工具
 */
public class RuleNamesTool {

    /**
     * 由业务应用编码和场景编码组成 kbase 键
     *
     * @param app 业务应用编码
     * @param scene 场景编码
     * @return kbase 键 app_scene
     */
    public static String getSimpleKey(String app, String scene) {
        return app + "_" + scene;
    }

    /**
     * 获取 kbase 的默认规则包名
     *
     * @param simpleKey kbase 键
     * @return 规则包名
     */
    public static String getPackageDefaultName(String simpleKey) {
        return "kd.hr.brm.rule." + simpleKey;
    }
}
