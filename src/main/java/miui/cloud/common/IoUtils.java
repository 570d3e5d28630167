/*
 * Closes a Closeable, logging any IOException it raises instead of throwing it.
 */
package miui.cloud.common;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            SyncLog.error("Closing failed. ");
        }
    }
}
