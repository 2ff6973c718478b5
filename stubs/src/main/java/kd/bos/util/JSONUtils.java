// Stand-in for the host platform's kd.bos.util.JSONUtils, on fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONReader;

public class JSONUtils {

    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }

    /** Reads json into cls; unknown properties are skipped when ignoreUnknown is set, else refused. */
    public static <T> T cast(String json, Class<T> cls, boolean ignoreUnknown) throws IOException {
        try {
            return ignoreUnknown ? JSON.parseObject(json, cls)
                    : JSON.parseObject(json, cls, JSONReader.Feature.ErrorOnUnknownProperties);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
