// 宿主平台替身（stand-in for the host platform）：基于 Jackson 的 JSON 序列化，整数读为 Long。
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 序列化工具
 */
public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

    /**
     * 对象转 JSON 文本
     *
     * @param value 对象
     * @return JSON 文本
     */
    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * JSON 文本转对象
     *
     * @param json JSON 文本
     * @param type 目标类型
     * @param <T> 目标类型
     * @return 对象
     */
    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
