// 宿主平台替身（stand-in for the host platform）：ORM，生成唯一的长整型主键。
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

/**
 * ORM
 */
public class ORM {

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000);

    /**
     * 创建 ORM
     *
     * @return ORM
     */
    public static ORM create() {
        return new ORM();
    }

    /**
     * 生成主键
     *
     * @param entityName 实体标识
     * @param count 个数
     * @return 新的唯一主键
     */
    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = SEQUENCE.incrementAndGet();
        }
        return ids;
    }
}
