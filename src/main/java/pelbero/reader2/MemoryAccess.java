/*
 * SelectBase subclass with public bank, word pointer and count fields. The byte count argument is
 * widened into wordCount as given.
 */
package pelbero.reader2;

public class MemoryAccess
  extends SelectBase
{
  public MemoryBank bank;
  public int wordPointer;
  public int wordCount;
  
  public MemoryAccess(MemoryBank bank, int wordPointer, byte byteCount) {
    this.bank = bank;
    this.wordPointer = wordPointer;
    this.wordCount = byteCount;
  }
}
