// Stand-in for Amazon in-app purchasing's PurchaseResponse (obfuscated name f).
package b.a.a.a.d;

public class f {
    public enum a_2 { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final i requestId;
    private final j userData;
    private final a_2 status;
    private final h receipt;

    public f(i requestId, j userData, a_2 status, h receipt) {
        this.requestId = requestId;
        this.userData = userData;
        this.status = status;
        this.receipt = receipt;
    }

    /** The receipt: null unless SUCCESSFUL or ALREADY_PURCHASED. */
    public h a() { return receipt; }
    public i b() { return requestId; }
    public a_2 c() { return status; }
    public j d() { return userData; }
}
