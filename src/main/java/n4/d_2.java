package n4;

/**
 * Thrown as a shared instance unless running under tests.
 */
public final class d_2 extends f_2 {
    public static final d_2 v0;

    static {
        d_2 instance = new d_2();
        v0 = instance;
        // The shared instance gets a fixed, empty stack trace.
        instance.setStackTrace(u0);
    }

    // Test runs get a fresh instance; otherwise the shared one is reused.
    public static d_2 a() {
        return a ? new d_2() : v0;
    }
}
