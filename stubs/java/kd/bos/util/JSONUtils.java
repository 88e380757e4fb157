// Stand-in for the host platform's JSON helpers: the work goes to fastjson.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
