// Stand-in for Amazon in-app purchasing's UserDataResponse (obfuscated name k).
package b.a.a.a.d;

public class k {
    public enum a_2 { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final i requestId;
    private final a_2 status;
    private final j userData;

    public k(i requestId, a_2 status, j userData) {
        this.requestId = requestId;
        this.status = status;
        this.userData = userData;
    }

    public i a() { return requestId; }
    public a_2 b() { return status; }
    public j c() { return userData; }
}
