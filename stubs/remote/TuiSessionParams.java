/*
 * Stand-in for the vendor trusted-UI HAL session parameters: which trusted app, for which
 * calling app, with which layout.
 */
package remote;

public class TuiSessionParams {
    public int bufferSize;
    public int layoutLength;
    public int frontTextLength;
    public byte[] userInfo;
    public byte[] userInfoSignature;
    public byte[] layoutData;
    public byte[] frontText;
    public byte[] packageName;
    public byte[] signSha256;
}
