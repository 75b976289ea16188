/*
 * Holds a tag identity as bytes plus a hex string, optionally with mask and key arrays. The public
 * constructors copy their inputs, while fromRaw can keep the caller's array.
 */
package pelbero.reader2;

public class TagIdentity
{
  private String hex;
  private byte[] bytes;
  private byte[] mask;
  private byte[] key;
  
  public TagIdentity(byte[] identity) {
    this.hex = ByteUtils2.bytesToHex(identity);
    this.bytes = (byte[])identity.clone();
    this.mask = null;
    this.key = null;
  }
  
  private TagIdentity() {}
  
  public static TagIdentity fromRaw(byte[] raw, boolean copy) {
    TagIdentity tagIdentity = new TagIdentity();
    tagIdentity.hex = ByteUtils2.rawToHex(raw);
    // With copy false, the identity shares raw, so later changes to that array show in the bytes,
    // while hex stays as computed here.
    tagIdentity.bytes = copy ? (byte[])raw.clone() : raw;
    tagIdentity.mask = null;
    tagIdentity.key = null;
    return tagIdentity;
  }
  
  public TagIdentity(byte[] mask, byte[] data, byte[] key) {
    this.mask = (byte[])mask.clone();
    this.bytes = (byte[])data.clone();
    this.key = (byte[])key.clone();
    this.hex = ByteUtils2.bytesToHex(data);
  }
  
  public String getHex() {
    return this.hex;
  }

  
  public byte[] getMask() {
    // Returns a fresh copy so callers can't alter the stored mask; null when built without one.
    return (this.mask != null) ? (byte[])this.mask.clone() : null;
  }
}
