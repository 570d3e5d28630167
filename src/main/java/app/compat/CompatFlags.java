/*
 * Reports compatibility support; the deprecated check unconditionally returns true.
 */
package app.compat;

public class CompatFlags {

    @Deprecated
    public static boolean isSupported(){
        return true;
    }

}
