/*
 * Stand-in for the vendor UI library's Application base class (not served by any registry):
 * a plain android.app.Application.
 */
package miuix.app;

public class Application extends android.app.Application {
}
