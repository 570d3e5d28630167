/*
 * Stand-in for the vendor trusted-UI HAL command input: a command id and its data.
 */
package remote;

public class TuiCommandInput {
    public int commandId;
    public int dataLength;
    public byte[] data;
}
