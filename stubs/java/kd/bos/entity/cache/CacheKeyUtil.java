// Stand-in for the host platform's cache keys: the stand-in keeps one account (data center), its
// one store, so every cache key has the same account id.
package kd.bos.entity.cache;

public class CacheKeyUtil {
    private static final String ACCOUNT_ID = "cal";

    /** The id of the current account (data center). */
    public static String getAcctId() {
        return ACCOUNT_ID;
    }
}
