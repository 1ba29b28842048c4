// 宿主平台替身（stand-in for the host platform）：按实体和主键存放数据的内存库，存取均为副本。
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 实体服务层
 */
public class HRBaseServiceHelper {

    private static Map<String, Map<Long, DynamicObject>> store = new HashMap<>();
    private final String entityNumber;

    /**
     * 构造服务层
     *
     * @param entityNumber 实体标识
     */
    public HRBaseServiceHelper(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 取整个库的副本（宿主用于事务回滚）
     *
     * @return 库的副本
     */
    public static Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        store.forEach((entity, rows) -> rows.forEach((id, row) ->
            copy.computeIfAbsent(entity, key -> new LinkedHashMap<>()).put(id, (DynamicObject) DynamicObject.copyOf(row))));
        return copy;
    }

    /**
     * 以副本替换整个库（宿主用于事务回滚）
     *
     * @param copy 库的副本
     */
    public static void restore(Map<String, Map<Long, DynamicObject>> copy) {
        store = copy;
    }

    /**
     * 生成本实体的空数据
     *
     * @return 空数据
     */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject();
    }

    /**
     * 生成指定实体的空数据
     *
     * @param entityName 实体标识
     * @return 空数据
     */
    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return new DynamicObject();
    }

    /**
     * 生成分录的空数据
     *
     * @param entryName 分录标识
     * @return 空数据
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject();
    }

    /**
     * 保存一条数据：无主键时生成主键，已存在的主键整条替换
     *
     * @param dy 数据
     */
    public void saveOne(DynamicObject dy) {
        if (dy.getLong("id") == 0) {
            dy.set("id", ORM.create().genLongIds(entityNumber, 1)[0]);
        }
        rows().put(dy.getLong("id"), (DynamicObject) DynamicObject.copyOf(dy));
    }

    /**
     * 保存多条数据
     *
     * @param col 数据集合
     */
    public void save(DynamicObjectCollection col) {
        col.forEach(this::saveOne);
    }

    /**
     * 删除满足全部条件的数据
     *
     * @param filters 条件
     */
    public void deleteByFilter(QFilter[] filters) {
        rows().values().removeIf(row -> matches(row, filters));
    }

    /**
     * 按主键加载数据
     *
     * @param pk 主键
     * @return 数据副本，不存在时为 null
     */
    public DynamicObject loadSingle(long pk) {
        return (DynamicObject) DynamicObject.copyOf(rows().get(pk));
    }

    /**
     * 加载满足全部条件的数据
     *
     * @param filters 条件，空数组时加载全部
     * @return 数据副本
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return rows().values().stream().filter(row -> matches(row, filters))
            .map(row -> (DynamicObject) DynamicObject.copyOf(row)).toArray(DynamicObject[]::new);
    }

    /**
     * 获取本实体的数据
     *
     * @return 主键-数据
     */
    private Map<Long, DynamicObject> rows() {
        return store.computeIfAbsent(entityNumber, key -> new LinkedHashMap<>());
    }

    /**
     * 判断数据是否满足全部条件
     *
     * @param row 数据
     * @param filters 条件
     * @return 满足为 true
     */
    private static boolean matches(DynamicObject row, QFilter[] filters) {
        return Arrays.stream(filters).allMatch(filter -> filter.test(row));
    }
}
