/*
 * TagTarget holding a memory-bank region and its byte buffer. The buffer is kept by reference, not
 * copied, and done starts false and nothing in this class changes it. getBank returns the bank
 * typed as Object.
 */
package pelbero.reader2;

public class TagData2
  implements TagTarget
{
  boolean done;
  byte[] data;
  MemoryBank bank;
  int pointer;
  int length;
  
  public TagData2(MemoryBank bank, int pointer, byte[] data, int length) {
    this.data = data;
    this.bank = bank;
    this.pointer = pointer;
    this.length = length;
    this.done = false;
  }
  
  public byte[] getData() {
    return this.data;
  }
  
  public int getPointer() {
    return this.pointer;
  }
  
  public int getLength() {
    return this.length;
  }
  
  public Object getBank() {
    return this.bank;
  }
  
  public boolean isDone() {
    return this.done;
  }
}
