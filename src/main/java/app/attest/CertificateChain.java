package app.attest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import y1.c_2;
import y1.d_2;
import y1.f_2;
import y1.k_2;
import y1.u_2;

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
  public static CertificateChain fromItem(f_2 item)
  {
    // Accepts either the map itself or a byte string that holds the encoded map.
    f_2 element = item;
    CertificateChain chain = new CertificateChain();

    // Might be inside a byte array
    if(item instanceof d_2)
    {
      byte[] bytes = ((d_2)item).i();
      List<f_2> decoded = null;
      try
      {
        decoded = u1.b_2.b(bytes);
      }
      catch(Exception e)
      {
        throw new IllegalArgumentException("Byte string does not contain valid CBOR", e);
      }
      element = decoded.get(0);
    }

    k_2 map = (k_2)element;

    // Iterate the keys of the map
    for(f_2 key : map.j())
    {
      // Non-text keys, and text keys other than "x5c" and "sig", are ignored.
      if(!(key instanceof u_2)) continue;

      u_2 text = (u_2)key;

      // Zeroeth certificate is the leaf cert
      if(text.i().equals("x5c"))
      {
        // Element 0 becomes the leaf. The rest keep their order as intermediates. An empty array
        // leaves leafCert null.
        List<f_2> chainItems = ((c_2)map.i(key)).j();
        if(chainItems.size() > 0)
        {
          chain.leafCert = ((d_2)chainItems.get(0)).i();
        }

        // Always created, even when there are no further certificates
        chain.intermediates = new ArrayList<>();

        for(int i = 1; i < chainItems.size(); i++)
        {
          chain.intermediates.add(((d_2)chainItems.get(i)).i());
        }
      }
      else if(text.i().equals("sig"))
      {
        chain.signature = ((d_2)map.i(key)).i();
      }
    }

    return chain;
  }

  /**
   * The leaf is written first, so fromItem reads it back as the leaf. Null intermediates write
   * only the leaf, and parsing that gives an empty list rather than null.
   */
  @Override
  public f_2 toCbor()
  {
    k_2 root = new k_2();
    c_2 array = new c_2();
    array.i(new d_2(leafCert));
    if(intermediates != null)
    {
      for(byte[] inter : intermediates) array.i(new d_2(inter));
    }
    root.k(new u_2("x5c"), array);
    root.k(new u_2("sig"), new d_2(signature));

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
