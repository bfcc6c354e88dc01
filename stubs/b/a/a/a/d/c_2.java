// Stand-in for Amazon in-app purchasing's Product (obfuscated name c_2): an item the store offers.
package b.a.a.a.d;

public class c_2 {
    private final String sku;
    private final e productType;
    private final String price;
    private final String title;
    private final String description;

    public c_2(String sku, e productType, String price, String title, String description) {
        this.sku = sku;
        this.productType = productType;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String b() { return description; }
    public String c() { return price; }
    public e d() { return productType; }
    public String e() { return sku; }
    public String f() { return title; }
}
