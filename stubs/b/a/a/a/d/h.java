// Stand-in for Amazon in-app purchasing's Receipt (obfuscated name h): an owned purchase.
package b.a.a.a.d;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class h {
    private final String receiptId;
    private final String sku;
    private final e productType;
    private final Date purchaseDate;
    private final boolean canceled;

    public h(String receiptId, String sku, e productType, Date purchaseDate, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
        this.canceled = canceled;
    }

    public e a() { return productType; }
    public Date b() { return purchaseDate; }
    public String c() { return receiptId; }
    public String d() { return sku; }
    public boolean e() { return canceled; }

    public JSONObject f() {
        JSONObject json = new JSONObject();
        try {
            json.put("receiptId", receiptId);
            json.put("sku", sku);
            json.put("productType", productType == null ? null : productType.name());
            json.put("purchaseDate", purchaseDate == null ? null : purchaseDate.getTime());
            json.put("canceled", canceled);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return json;
    }
}
