// Stand-in for the host platform's kd.bos.dataentity.serialization.SerializationUtils: JSON (de)serialisation.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
