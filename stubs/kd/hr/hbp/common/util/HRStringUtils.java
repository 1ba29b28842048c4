// 宿主平台替身（stand-in for the host platform）：字符串工具。
package kd.hr.hbp.common.util;

import java.util.Objects;

/**
 * 字符串工具
 */
public class HRStringUtils {

    /**
     * 判断两个字符串相等
     *
     * @param first 字符串一
     * @param second 字符串二
     * @return 相等（含同为 null）为 true
     */
    public static boolean equals(String first, String second) {
        return Objects.equals(first, second);
    }

    /**
     * 判断字符串非空
     *
     * @param text 字符串
     * @return 非 null 且非空为 true
     */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
