package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import u1.b_2;
import y1.f_2;
import y1.k_2;
import y1.u_2;
import y1.v_2;

public class KeyHandleMessage extends CborConverter{
    public String label;
    public List<byte[]> keyHandles;


    @Override
    public void parse(byte[] data) throws u1.d_2 {
        List<f_2> decode = b_2.b(data);
        if(decode.size() ==1 && decode.get(0) instanceof k_2){
            k_2 topMap = (k_2) decode.get(0);
            Collection<f_2> topKeys = topMap.j();
            for (f_2 topItem : topKeys) {
                if(topItem instanceof v_2){
                    int dataNum = ( ( v_2 ) topItem).g().intValue();
                    if(dataNum ==1){
                        label = ( ( u_2 ) topMap.i(topItem)).i();
                    }
                    if(dataNum == 2){
                        y1.c_2 handllist = (y1.c_2) topMap.i(topItem);
                        // A repeated key 2 replaces any handles read earlier.
                        keyHandles = new ArrayList<>();
                        Collection<f_2> handles = handllist.j();
                        for (f_2 handle : handles) {
                            if(handle instanceof y1.d_2){
                                keyHandles.add(( ( y1.d_2 ) handle ).i());
                            }
                        }
                    }
                }
            }

        }
    }

    @Override
    public byte[] toBytes() throws u1.d_2 {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        k_2 topMap = new k_2();
        f_2 labelkeyItem = new u_2(label);
        topMap.k(new v_2(1L),labelkeyItem);
        if(keyHandles!=null && !keyHandles.isEmpty()) {
            y1.c_2 handles = new y1.c_2();
            for (byte[] keyHandle : keyHandles) {
                handles.i(new y1.d_2(keyHandle));
            }
            topMap.k(new v_2(2L), handles);
        }
        u1.c_2 encoder = new u1.c_2(out);
        encoder.b(topMap);


        return out.toByteArray();
    }
}
