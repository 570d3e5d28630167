// Stand-in for the CBOR library's data item (co.nstant.in.cbor.model.DataItem). The named (cbordata) and the
// obfuscated (y1) CBOR names are one class family; encoding and decoding go to co.nstant.in:cbor (see u1.b_2, u1.c_2).
package cbordata;

public abstract class CborItem {
}
