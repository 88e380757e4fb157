// Stand-in for the host platform's application cache: a map per application.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = java.util.Collections.synchronizedMap(new java.util.HashMap<>());

    public static AppCache get(String app) {
        return CACHES.computeIfAbsent(app, k -> new AppCache());
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        return (T) values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
