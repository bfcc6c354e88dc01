// Stand-in for Amazon in-app purchasing's PurchaseUpdatesResponse (obfuscated name g).
package b.a.a.a.d;

import java.util.List;

public class g {
    public enum a_2 { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final i requestId;
    private final j userData;
    private final a_2 status;
    private final List<h> receipts;
    private final boolean hasMore;

    public g(i requestId, j userData, a_2 status, List<h> receipts, boolean hasMore) {
        this.requestId = requestId;
        this.userData = userData;
        this.status = status;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public List<h> a() { return receipts; }
    public i b() { return requestId; }
    public a_2 c() { return status; }
    public j d() { return userData; }
    public boolean e() { return hasMore; }
}
