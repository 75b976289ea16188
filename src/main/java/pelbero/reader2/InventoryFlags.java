/*
 * Represents a 10-bit flag word as a mask, which says which bits are defined, plus the value of
 * those bits. The constants cover the bit fields 768, 192, 48, 12, 3 and 32, each with its allowed
 * settings. The varargs constructor merges several such objects into one.
 */
package pelbero.reader2;

public class InventoryFlags
  extends FlagBase
{
  final short mask;
  final short value;
  public static final InventoryFlags MASK_768_512 = new InventoryFlags(768, 512);

  public static final InventoryFlags MASK_768_0 = new InventoryFlags(768, 0);
  public static final InventoryFlags MASK_768_768 = new InventoryFlags(768, 768);
  public static final InventoryFlags MASK_768_256 = new InventoryFlags(768, 256);
  
  public static final InventoryFlags MASK_192_128 = new InventoryFlags(192, 128);
  public static final InventoryFlags MASK_192_0 = new InventoryFlags(192, 0);
  public static final InventoryFlags MASK_192_192 = new InventoryFlags(192, 192);
  public static final InventoryFlags MASK_192_64 = new InventoryFlags(192, 64);
  
  public static final InventoryFlags MASK_32_32 = new InventoryFlags(32, 32);
  public static final InventoryFlags MASK_32_0 = new InventoryFlags(32, 0);
  
  public static final InventoryFlags MASK_48_48 = new InventoryFlags(48, 48);
  public static final InventoryFlags MASK_48_16 = new InventoryFlags(48, 16);
  
  public static final InventoryFlags MASK_12_8 = new InventoryFlags(12, 8);
  public static final InventoryFlags MASK_12_0 = new InventoryFlags(12, 0);
  public static final InventoryFlags MASK_12_12 = new InventoryFlags(12, 12);
  public static final InventoryFlags MASK_12_4 = new InventoryFlags(12, 4);
  
  public static final InventoryFlags MASK_3_2 = new InventoryFlags(3, 2);
  public static final InventoryFlags MASK_3_0 = new InventoryFlags(3, 0);
  public static final InventoryFlags MASK_3_3 = new InventoryFlags(3, 3);
  public static final InventoryFlags MASK_3_1 = new InventoryFlags(3, 1);
  
  /**
   * Empty arguments give mask 0 and value 0, and a null element throws NullPointerException. For
   * example, MASK_768_512 with MASK_3_1 gives mask 771 and value 513.
   */
  public InventoryFlags(InventoryFlags... flagSets) {
    short mask = 0;
    short value = 0;
    
    for (InventoryFlags flags : flagSets) {
      mask = (short)(mask | flags.mask);
      // Bits named by the later mask are cleared before its value is OR-ed in, so later arguments
      // win where masks overlap. MASK_48_48 then MASK_32_0 gives mask 48, with the value going
      // from 48 to 16.
      value = (short)(value & (short)(flags.mask ^ 0xFFFFFFFF));
      value = (short)(value | flags.value & flags.mask);
    } 
    
    this.mask = mask;
    this.value = value;
  }
  
  /**
   * Both arguments keep only their low 10 bits, so 1536 becomes 512. Value bits outside the mask
   * are kept here, but the merging constructor drops them.
   */
  public InventoryFlags(int mask, int value) {
    this.mask = (short)(mask & 0x3FF);
    this.value = (short)(value & 0x3FF);
  }
}
