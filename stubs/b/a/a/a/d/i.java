// Stand-in for Amazon in-app purchasing's RequestId (obfuscated name i): each instance has a unique id.
package b.a.a.a.d;

public class i {
    private static int counter;
    private final String id;

    public i() {
        counter++;
        id = "request-" + counter;
    }

    @Override
    public String toString() {
        return id;
    }
}
