/*
 * Base checked exception that never records a stack trace. u0 is a shared empty trace, and a is
 * true when a surefire test class path property is set.
 */
package n4;

public abstract class f_2 extends Exception {
    public static final StackTraceElement[] u0 = new StackTraceElement[0];
    public static final boolean a = System.getProperty("surefire.test.class.path") != null;

    // No stack trace is captured.
    @Override
    public final Throwable fillInStackTrace() {
        synchronized (this) {
        }
        return null;
    }
}
