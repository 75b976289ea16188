/*
 * Packs eight public booleans into an int bitmask, with flag0 as bit 0 through flag7 as bit 7.
 */
package pelbero.reader2;

public class StatusFlags
{
  public boolean flag0;
  public boolean flag1;
  public boolean flag2;
  public boolean flag3;
  public boolean flag4;
  public boolean flag5;
  public boolean flag6;
  public boolean flag7;
  private int bits;
  
  public int toBitmask() {
    // bits is reset first so that a cleared flag drops its bit. flag0 and flag3 set gives 0x9, and
    // the result never exceeds 0xFF.
    this.bits = 0;
    
    if (this.flag0)
      this.bits |= 0x1; 
    if (this.flag1)
      this.bits |= 0x2; 
    if (this.flag2)
      this.bits |= 0x4; 
    if (this.flag3)
      this.bits |= 0x8; 
    if (this.flag4)
      this.bits |= 0x10; 
    if (this.flag5)
      this.bits |= 0x20; 
    if (this.flag6)
      this.bits |= 0x40; 
    if (this.flag7) {
      this.bits |= 0x80;
    }
    return this.bits;
  }
}
