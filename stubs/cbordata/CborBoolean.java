// Stand-in for the CBOR library's true/false simple values; TRUE and FALSE are inherited from y1.o_2 (the same objects as o_2.h / o_2.g).
package cbordata;

import y1.o_2;
import y1.p_2;

public class CborBoolean extends o_2 {
    public CborBoolean(p_2 type) {
        super(type);
    }
}
