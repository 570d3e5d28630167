/*
 * Sends a request to the FIDO daemon. It first computes a key-handle access token for this app's
 * package name. If the request holds an access-token TLV, it appends a digest of that token
 * followed by the TLV value. Without such a TLV the request goes unchanged to FidoDaemonManager.
 * Returns null for a null request, a failed token computation or a failed daemon call.
 */
package com.garletra.asm.custom.jni;

import android.content.Context;
import android.vendor.fido.FidoDaemonManager;

import com.garletra.asm.custom.token.KHAccessToken;
import com.dorrotro.android.fido.asm.implementation.authenticatorcore.AKDigestMethod;
import com.dorrotro.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FidoCaAPI {
    private static final String TAG = "FidoCaAPI";
    // TLV tags looked for in the request
    private static final int TAG_TOKEN_GETSEED = 0x3401;
    private static final int TAG_TOKEN_RAND = 0x3402;
    private static final int TAG_TOKEN_RAND_EX = 0x3403;
    private static final int TAG_TOKEN_RAND_IN_AUT = 0x3404;
    private static final int TAG_TOKEN_GETSEED_EX = 0x3406;
    private static final int TAG_TOKEN_KH_ACCESS_TOKEN = 0x2805;
    private  Context mContext;
    private AKDigestMethod akDigestMethod = new AKDigestMethod();
    public FidoCaAPI(Context context){
        mContext = context;
    }

    public byte[] process(byte[] param){
        byte[] result = null;
        if(param == null) return null;
        byte[] byteReq2;
        String appid = mContext.getPackageName();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        KHAccessToken kHAccessToken = new KHAccessToken(akDigestMethod);
        // The token bytes are written into outStream; any status other than SUCCESS aborts before
        // the daemon is called.
        KHAccessToken.Status status = kHAccessToken.computeKHAccessToken("",appid,mContext,outStream);

        if(KHAccessToken.Status.SUCCESS != status) return null;
        byteReq2  = outStream.toByteArray();
        byte[] byteTlv = fingTLVKHAccessToken( param);
        byte[] newDigest = new byte[32];
        int alen = 0;
        // The 32-byte array is replaced by the digest, and alen only becomes non-zero here, so
        // nothing is appended when no access-token TLV is found.
        if(null != byteTlv) {
            int allen = byteReq2.length + byteTlv.length;
            ByteBuffer byteBuffer = ByteBuffer.allocate(allen);
            byteBuffer.put(byteReq2);
            byteBuffer.put(byteTlv);
            newDigest = akDigestMethod.digest(byteBuffer.array());
            alen = newDigest.length;
        }
        // For example, a 6-byte request with a 32-byte digest gives a 38-byte message: the request
        // bytes first, then the digest.
        int allen = param .length + alen;
        ByteBuffer bf = ByteBuffer.allocate(allen);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        bf.put(param);
        if(alen >0){
            bf.put(newDigest);

        }
        result = bf.array();
        return FidoDaemonManager.getInstance().execute(result);
    }

    /**
     * Walks tag(2)/length(2)/value records from the start of the request. It returns the value of
     * the first 0x2805 record, or null when a seed tag, the end of the buffer or a malformed
     * record comes first.
     */
    private byte[] fingTLVKHAccessToken(byte[] byteReq) {
        TagLength tlv = null;
        ByteBuffer reqData = ByteBuffer.wrap(byteReq);
        reqData.order(ByteOrder.LITTLE_ENDIAN);
        while (reqData.hasRemaining()) {
            tlv = readTagAndLength(reqData);
            Logger.e("******CallAKJni-----processTLV_len******", String.valueOf(reqData.position()));
            if(TAG_TOKEN_GETSEED == tlv.tag || TAG_TOKEN_GETSEED_EX == tlv.tag) {
                break;
            }
            // For RAND tags the value is not consumed, so the next read starts inside that value
            // and treats it as nested TLVs.
            if(TAG_TOKEN_GETSEED != tlv.tag && TAG_TOKEN_GETSEED_EX != tlv.tag
                    && TAG_TOKEN_RAND != tlv.tag && TAG_TOKEN_RAND_EX != tlv.tag
                    && TAG_TOKEN_RAND_IN_AUT != tlv.tag
            ){
                // readTagAndLength returns length -1 for a short or oversized record. For example,
                // bytes 05 28 02 00 AA BB yield {AA, BB}, while a length of 0x0005 with only two
                // bytes left ends the scan with null.
                if (tlv.Length() < 0) {
                    Logger.e("******CallAKJni******", "error tlv.");
                    return null;
                }
                Logger.e("******FIDOCA-----processTLV******", tlv.Tag() + ":" + tlv.length);
                if(TAG_TOKEN_KH_ACCESS_TOKEN == tlv.Tag()){
                    byte []token =  new byte[tlv.Length()];
                    reqData.get(token);
                    return token;
                }else {
                    // Skips the value of any other tag so the next record header is read.
                    byte[] temp=new byte[tlv.Length()];
                    reqData.get(temp);
                }
            }


        }
        return null;
    }
    /**
     * Both fields are signed shorts, and the default length of -1 marks an invalid record. A
     * length above 0x7FFF therefore reads as negative and is rejected.
     */
    public static class TagLength{
        private short tag = 0;
        private short length= -1;
        public TagLength(){}
        public TagLength(short tag, short length){
            this.tag = tag;
            this.length = length;
        }
        public short Tag(){return this.tag;}
        public short Length(){return this.length;}
    }
    private  TagLength readTagAndLength(ByteBuffer byteBuffer) {
        // With fewer than 4 bytes left nothing is consumed; the invalid result makes the caller
        // stop.
        if (byteBuffer.remaining() < 4) {
            Logger.e("******CallAKJni******", "Invalid TLV: size < 4");
            return new TagLength();
        }
        TagLength tlv = new TagLength(byteBuffer.getShort(), byteBuffer.getShort());
        Logger.i("******CallAKJni******", "TAG:  " + String.format("%04X", tlv.Tag()&0xFFFF) + "  LENGTH: " + String.format("%04X", tlv.Length()&0xFFFF));
        // The 4 header bytes have already been consumed when a record is rejected here.
        if (tlv.Length() < 0 || tlv.Length() > byteBuffer.remaining()) {
            Logger.e("******CallAKJni******", "Invalid TLV: size too large.");
            return new TagLength();
        }
        return tlv;
    }
}
