// 宿主平台替身（stand-in for the host platform）：数据实体集合。
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * 数据实体集合
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
