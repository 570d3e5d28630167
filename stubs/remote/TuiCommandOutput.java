/*
 * Stand-in for the vendor trusted-UI HAL command output: the service writes its answer into data.
 */
package remote;

public class TuiCommandOutput {
    public int status;
    public int dataLength;
    public byte[] data;
}
