// Stand-in for Amazon in-app purchasing's ProductDataResponse (obfuscated name d).
package b.a.a.a.d;

import java.util.Map;
import java.util.Set;

public class d {
    public enum a_2 { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final i requestId;
    private final a_2 status;
    private final Map<String, c_2> products;
    private final Set<String> unavailableSkus;

    public d(i requestId, a_2 status, Map<String, c_2> products, Set<String> unavailableSkus) {
        this.requestId = requestId;
        this.status = status;
        this.products = products;
        this.unavailableSkus = unavailableSkus;
    }

    public Map<String, c_2> a() { return products; }
    public a_2 b() { return status; }
    public Set<String> c() { return unavailableSkus; }
    public i e() { return requestId; }
}
