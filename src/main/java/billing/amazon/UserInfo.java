package billing.amazon;

/**
 * This is a simple class to track the current user's ID.
 */
public class UserInfo {
    /**
     * The marketplace has no getter; setUserInfo compares only userId.
     */
    private final String userId;
    private final String marketplace;

    public UserInfo(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }
}
