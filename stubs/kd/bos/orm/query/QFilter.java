// 宿主平台替身（stand-in for the host platform）：查询条件，支持 "=" 与 "in"。
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询条件
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    /**
     * 构造条件
     *
     * @param property 属性
     * @param cp 比较符 "=" 或 "in"
     * @param value 值，"in" 时为集合
     */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * 判断数据是否满足条件
     *
     * @param row 数据
     * @return 满足为 true
     */
    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        return "in".equals(cp) ? ((Collection<?>) value).contains(actual) : Objects.equals(actual, value);
    }
}
