package kd.hr.brm.business.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 规则转换工具
 */
public class RuleTransferUtil {

    /**
     * 判断两组行政组织是否相同
     *
     * @param adminOrgs 行政组织一
     * @param otherAdminOrgs 行政组织二
     * @return 组织ID相同为 true
     */
    public static boolean isAdminOrgEquals(DynamicObjectCollection adminOrgs, DynamicObjectCollection otherAdminOrgs) {
        return getAdminOrgIds(adminOrgs).equals(getAdminOrgIds(otherAdminOrgs));
    }

    /**
     * 获取行政组织ID
     *
     * @param adminOrgs 行政组织
     * @return 组织ID
     */
    private static Set<Long> getAdminOrgIds(DynamicObjectCollection adminOrgs) {
        return adminOrgs.stream().map(adminOrg -> adminOrg.getLong("id")).collect(Collectors.toSet());
    }
}
