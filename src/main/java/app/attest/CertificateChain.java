package app.attest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.CborDecoder;

/**
 * Holds a signature and a certificate chain (a leaf certificate followed by zero or more further
 * certificates), serialized as a CBOR map with "x5c" and "sig" entries.
 */
public class CertificateChain extends AttestationStatement
{
  /**
   * The signature.
   */
  public byte[] signature;

  /**
   * First certificate in chain.
   */
  public byte[] leafCert;

  /**
   * Non-leaf certificates in chain.
   */
  public List<byte[]> intermediates;

  /**
   * Constructor for a new chain.
   * @param signature The signature to be used.
   * @param leafCert The leaf certificate.
   * @param intermediates The remaining certificates of the chain after the leaf.
   */
  public CertificateChain(byte[] signature, byte[] leafCert, List<byte[]> intermediates)
  {
    this.signature = signature;
    this.leafCert = leafCert;
    this.intermediates = intermediates;
  }

  /**
   * Empty constructor used when parsing.
   */
  public CertificateChain()
  {
  }

  /**
   * Parses the item into an instance.
   * @param item The CBOR item: a byte string containing the encoded map, or the map itself.
   * @return Instance of this class.
   */
  public static CertificateChain fromItem(DataItem item)
  {
    // Accepts either the map itself or a byte string that holds the encoded map.
    DataItem element = item;
    CertificateChain chain = new CertificateChain();

    // Might be inside a byte array
    if(item instanceof ByteString)
    {
      byte[] bytes = ((ByteString)item).getBytes();
      List<DataItem> decoded = null;
      try
      {
        decoded = CborDecoder.decode(bytes);
      }
      catch(Exception e)
      {
        throw new IllegalArgumentException("Byte string does not contain valid CBOR", e);
      }
      element = decoded.get(0);
    }

    Map map = (Map)element;

    // Iterate the keys of the map
    for(DataItem key : map.getKeys())
    {
      // Non-text keys, and text keys other than "x5c" and "sig", are ignored.
      if(!(key instanceof UnicodeString)) continue;

      UnicodeString text = (UnicodeString)key;

      // Zeroeth certificate is the leaf cert
      if(text.getString().equals("x5c"))
      {
        // Element 0 becomes the leaf. The rest keep their order as intermediates. An empty array
        // leaves leafCert null.
        List<DataItem> chainItems = ((Array)map.get(key)).getDataItems();
        if(chainItems.size() > 0)
        {
          chain.leafCert = ((ByteString)chainItems.get(0)).getBytes();
        }

        // Always created, even when there are no further certificates
        chain.intermediates = new ArrayList<>();

        for(int i = 1; i < chainItems.size(); i++)
        {
          chain.intermediates.add(((ByteString)chainItems.get(i)).getBytes());
        }
      }
      else if(text.getString().equals("sig"))
      {
        chain.signature = ((ByteString)map.get(key)).getBytes();
      }
    }

    return chain;
  }

  /**
   * The leaf is written first, so fromItem reads it back as the leaf. Null intermediates write
   * only the leaf, and parsing that gives an empty list rather than null.
   */
  @Override
  public DataItem toCbor()
  {
    Map root = new Map();
    Array array = new Array();
    array.add(new ByteString(leafCert));
    if(intermediates != null)
    {
      for(byte[] inter : intermediates) array.add(new ByteString(inter));
    }
    root.put(new UnicodeString("x5c"), array);
    root.put(new UnicodeString("sig"), new ByteString(signature));

    return root;
  }

  /**
   * Compares byte contents, with intermediates in order. A chain without intermediates equals
   * only another chain without them.
   */
  @Override
  public boolean equals(Object other)
  {
    if(!(other instanceof CertificateChain)) return false;
    CertificateChain chain = (CertificateChain)other;

    if(!Arrays.equals(leafCert,   chain.leafCert  )) return false;
    if(!Arrays.equals(signature,  chain.signature )) return false;
    if(intermediates == null || chain.intermediates == null) return intermediates == chain.intermediates;
    if(intermediates.size() != chain.intermediates.size()) return false;
    for(int i = 0; i < intermediates.size(); i++)
    {
      if(!Arrays.equals(intermediates.get(i), chain.intermediates.get(i))) return false;
    }

    return true;
  }
}
