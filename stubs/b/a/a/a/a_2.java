// Stand-in for Amazon in-app purchasing's PurchasingListener (obfuscated name a_2).
package b.a.a.a;

public interface a_2 {
    /** Purchase updates. */
    void a(b.a.a.a.d.g response);

    /** User data. */
    void b(b.a.a.a.d.k response);

    /** Purchase. */
    void c(b.a.a.a.d.f response);

    /** Product data. */
    void d(b.a.a.a.d.d response);
}
