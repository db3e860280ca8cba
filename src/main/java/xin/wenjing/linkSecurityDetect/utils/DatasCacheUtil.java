/*
 * Holds whitelists in a static concurrent map keyed by string, each with an absolute expiry time
 * in epoch milliseconds. The setter stores the list with now plus the given duration. The getter
 * returns null when the entry is missing or past its expiry, and expired entries stay in the map
 * until overwritten.
 */
package xin.wenjing.linkSecurityDetect.utils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;

public class DatasCacheUtil {

    // 定义一个类来存储缓存数据和过期时间
    @Data
    @AllArgsConstructor
    static class CacheEntry<T> {
        private T cacheDatas;
        private long expiryTime;

        public boolean isExpired() {
            // The comparison is strictly greater, so an entry is still returned at the exact
            // expiry millisecond.
            return System.currentTimeMillis() > expiryTime;
        }
    }

    // 白名单缓存
    private static ConcurrentHashMap <String, CacheEntry <List <String>>> whiteListCache = new ConcurrentHashMap <>();

    // 设置缓存白名单
    public static void setWhiteListCache(String key, List <String> whiteList, long duration, TimeUnit unit) {
        CacheEntry <List <String>> entry = new CacheEntry <>(whiteList, System.currentTimeMillis() + unit.toMillis(duration));
        whiteListCache.put(key, entry);
    }

    // 获取缓存白名单
    public static List <String> getWhiteListFromCache(String key) {
        CacheEntry <List <String>> cacheDatas = whiteListCache.get(key);
        if (cacheDatas == null || cacheDatas.isExpired()) {
            return null;
        }
        return cacheDatas.getCacheDatas();
    }
}
