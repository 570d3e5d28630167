/*
 * Converts between a CBOR map and the rpId string. parse decodes the bytes with the CBOR library
 * and reads the text stored under unsigned key 1. toBytes writes rpId back under the same key, so
 * parse and toBytes agree on one key.
 */
package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;

public class AccountMessage extends CborConverter{


    public String rpId;
    public byte[] payload;
    public List<byte[]> keyHandles;

    @Override
    public void parse(byte[] data) throws CborException {
        // The input must decode to exactly one top-level map. Any other shape leaves rpId as it
        // was and raises no error.
        List<DataItem> dataDecode = CborDecoder.decode(data);
        if(dataDecode.size() ==1 && dataDecode.get(0) instanceof Map){
           Map topMap = (Map) dataDecode.get(0);
           Collection<DataItem> topKeys =  topMap.getKeys();
           for (DataItem topItem: topKeys){
               if(topItem instanceof  UnsignedInteger){
                   UnsignedInteger intItem = (UnsignedInteger)topItem;
                   int intNum = intItem.getValue().intValue();
                   if(intNum == 1){
                       // The cast assumes key 1 holds a text string. Another type throws
                       // ClassCastException, which is not a CborException.
                       UnicodeString tempMap = (UnicodeString) topMap.get(topItem);
                       rpId = tempMap.getString();
                   }
               }
           }
        }

    }

    @Override
    public byte[] toBytes() throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map topMap = new Map();
        UnicodeString versionItem = new UnicodeString(rpId);
        // The written map holds only key 1, so a round trip through parse restores rpId alone.
        topMap.put(new UnsignedInteger(1L),versionItem);
        CborEncoder encoder = new CborEncoder(out);

        encoder.encode(topMap);
        return out.toByteArray();
    }
}
