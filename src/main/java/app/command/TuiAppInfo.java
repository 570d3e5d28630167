package app.command;

/**
 * The calling app as the trusted-UI service is told of it when a session opens.
 */
public interface TuiAppInfo {
    byte[] getTuiAppBytes();

    byte[] getAppPackageName();

    byte[] getAppSignSha256();
}
