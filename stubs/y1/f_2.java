// Stand-in for the CBOR library's data item under its obfuscated name; one family with cbordata.CborItem.
package y1;

import cbordata.CborItem;

public abstract class f_2 extends CborItem {
}
