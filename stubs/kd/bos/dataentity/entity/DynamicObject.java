// 宿主平台替身（stand-in for the host platform）：以 Map 存放属性的数据实体。
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据实体
 */
public class DynamicObject extends LinkedHashMap<String, Object> {

    /**
     * 将 JSON 读出的 Map/List 结构深拷贝为数据实体和实体集合，其余值原样返回
     *
     * @param value Map、List 或普通值
     * @return DynamicObject、DynamicObjectCollection 或原值
     */
    @SuppressWarnings("unchecked")
    public static Object copyOf(Object value) {
        if (value instanceof Map) {
            DynamicObject dy = new DynamicObject();
            ((Map<String, Object>) value).forEach((name, item) -> dy.put(name, copyOf(item)));
            return dy;
        }
        if (value instanceof List) {
            DynamicObjectCollection col = new DynamicObjectCollection();
            ((List<Object>) value).forEach(item -> col.add((DynamicObject) copyOf(item)));
            return col;
        }
        return value;
    }

    /**
     * 按属性名或点分路径（如 rulebizapp.number）取值
     *
     * @param name 属性名或路径
     * @return 属性值，不存在时为 null
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return super.get(name);
        }
        DynamicObject ref = getDynamicObject(name.substring(0, dot));
        return ref == null ? null : ref.get(name.substring(dot + 1));
    }

    /**
     * 设置属性值
     *
     * @param name 属性名
     * @param value 属性值
     */
    public void set(String name, Object value) {
        put(name, value);
    }

    /**
     * 取文本值
     *
     * @param name 属性名或路径
     * @return String.valueOf 的结果，不存在时为 null
     */
    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 取长整型值
     *
     * @param name 属性名
     * @return 属性值，不存在时为 0
     */
    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    /**
     * 取整型值
     *
     * @param name 属性名
     * @return 属性值，不存在时为 0
     */
    public int getInt(String name) {
        return (int) getLong(name);
    }

    /**
     * 取布尔值
     *
     * @param name 属性名
     * @return 属性值，不存在时为 false
     */
    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(getString(name));
    }

    /**
     * 取引用的数据实体
     *
     * @param name 属性名
     * @return 数据实体
     */
    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /**
     * 取实体集合，不存在时创建并保留一个空集合
     *
     * @param name 属性名
     * @return 实体集合
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) computeIfAbsent(name, key -> new DynamicObjectCollection());
    }

    /**
     * 取主键值
     *
     * @return id 属性值
     */
    public Object getPkValue() {
        return get("id");
    }
}
