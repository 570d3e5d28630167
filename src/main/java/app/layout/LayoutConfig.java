/*
 * Mutable holder of layout flags and limits, with public fields and default values.
 */
package app.layout;

public class LayoutConfig {
    public boolean collapsed = false;
    public int mode = 1;
    public boolean visible = true;
    public boolean pinned = false;
    public int maxLines = 6;
}
