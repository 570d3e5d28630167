package app.attest;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;
import u1.b_2;
import y1.f_2;
import y1.k_2;
import y1.u_2;
import y1.v_2;

public class AccountMessage extends CborConverter{


    public String version;
    public byte[] payload;
    public List<byte[]> keyHandles;

    @Override
    public void parse(byte[] data) throws u1.d_2 {
        List<f_2> dataDecode = b_2.b(data);
        if(dataDecode.size() ==1 && dataDecode.get(0) instanceof k_2){
           k_2 topMap = (k_2) dataDecode.get(0);
           Collection<f_2> topKeys =  topMap.j();
           for (f_2 topItem: topKeys){
               if(topItem instanceof  v_2){
                   v_2 intItem = (v_2)topItem;
                   int intNum = intItem.g().intValue();
                   if(intNum == 1){
                       u_2 tempMap = (u_2) topMap.i(topItem);
                       version = tempMap.i();
                   }
               }
           }
        }

    }

    @Override
    public byte[] toBytes() throws u1.d_2 {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        k_2 topMap = new k_2();
        u_2 versionItem = new u_2(version);
        topMap.k(new v_2(1L),versionItem);
        u1.c_2 encoder = new u1.c_2(out);

        encoder.b(topMap);
        return out.toByteArray();
    }
}
