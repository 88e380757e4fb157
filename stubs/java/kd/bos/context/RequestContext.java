// Stand-in for the host platform's request context: the current user, set by the runner from its data.
package kd.bos.context;

public class RequestContext {
    /**
     * Shared by every thread in this stub, unlike the platform, which keeps one context per
     * request thread.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private String userId = "0";

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }
}
