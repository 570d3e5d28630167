/*
 * Contract for building a LayoutConfig from a host and a window configuration.
 */
package app.layout;

public interface ConfigProvider {
    LayoutConfig config(miuix.appcompat.app.a_2 host, WindowConfig windowConfig);
}
