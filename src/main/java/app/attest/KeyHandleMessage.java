/*
 * Converts a label and a list of key handles to and from a CBOR map with unsigned integer keys.
 * Key 1 holds the label text and key 2 an array of byte strings. parse fills only the fields whose
 * keys appear in a single top-level map. toBytes always writes the label and writes handles only
 * when the list is non-empty.
 */
package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;

public class KeyHandleMessage extends CborConverter{
    public String label;
    public List<byte[]> keyHandles;


    @Override
    public void parse(byte[] data) throws CborException {
        List<DataItem> decode = CborDecoder.decode(data);
        // Any other decoded shape leaves both fields as they were and raises no error.
        if(decode.size() ==1 && decode.get(0) instanceof Map){
            Map topMap = (Map) decode.get(0);
            Collection<DataItem> topKeys = topMap.getKeys();
            for (DataItem topItem : topKeys) {
                if(topItem instanceof UnsignedInteger){
                    int dataNum = ( ( UnsignedInteger ) topItem).getValue().intValue();
                    if(dataNum ==1){
                        // Key 1 must hold a text string, and key 2 an array, or the cast throws
                        // ClassCastException.
                        label = ( ( UnicodeString ) topMap.get(topItem)).getString();
                    }
                    if(dataNum == 2){
                        Array handllist = (Array) topMap.get(topItem);
                        // A repeated key 2 replaces the list. Non-byte-string elements are
                        // skipped, so [h1, 5, h2] yields [h1, h2].
                        keyHandles = new ArrayList<>();
                        Collection<DataItem> handles = handllist.getDataItems();
                        for (DataItem handle : handles) {
                            if(handle instanceof ByteString){
                                keyHandles.add(( ( ByteString ) handle ).getBytes());
                            }
                        }
                    }
                }
            }

        }
    }

    @Override
    public byte[] toBytes() throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map topMap = new Map();
        DataItem labelkeyItem = new UnicodeString(label);
        topMap.put(new UnsignedInteger(1L),labelkeyItem);
        // Null and empty lists both omit key 2, so an empty list reads back as null on a fresh
        // object.
        if(keyHandles!=null && !keyHandles.isEmpty()) {
            Array handles = new Array();
            for (byte[] keyHandle : keyHandles) {
                // Handles are written as given. Unlike CredentialListMessage, null or zero-length
                // entries are not filtered here.
                handles.add(new ByteString(keyHandle));
            }
            topMap.put(new UnsignedInteger(2L), handles);
        }
        CborEncoder encoder = new CborEncoder(out);
        encoder.encode(topMap);


        return out.toByteArray();
    }
}
