// Stand-in for Amazon in-app purchasing's UserData (obfuscated name j): user id and marketplace.
package b.a.a.a.d;

public class j {
    private final String userId;
    private final String marketplace;

    public j(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String a() { return marketplace; }
    public String b() { return userId; }
}
