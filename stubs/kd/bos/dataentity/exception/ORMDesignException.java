// 宿主平台替身（stand-in for the host platform）：ORM 设计异常。
package kd.bos.dataentity.exception;

/**
 * ORM 设计异常
 */
public class ORMDesignException extends RuntimeException {
}
