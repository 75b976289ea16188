/*
 * Reads a whole input stream into a byte array up front, then serves single bytes, byte ranges and
 * 4- or 8-byte integers in either byte order from a movable position. Integer reads can pass their
 * raw bytes to a SignatureChecker before advancing, and a rejected check throws with the position
 * unchanged. Marks form a stack, so nested mark and reset pairs restore positions last-in,
 * first-out. After close the array is dropped: reads throw and available reports 0.
 */
package pelbero.firmware;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import pelbero.security.SignatureChecker;

class BufferInputStream extends InputStream {
   /**
    * Null only after close; each read method checks this first.
    */
   private byte[ ] buffer;
   private int position;
   private Stack marks;

   /**
    * Sizes the array from input.available() at call time and loops until that many bytes arrive; a
    * read returning -1 first throws. The input is not closed here.
    */
   public BufferInputStream(InputStream input) throws IOException {
      this.position = 0;
      this.marks = new Stack();
      int avail = input.available();
      this.buffer = new byte[avail];
      int index = 0;

      while(avail > 0) {
         int readCount = input.read(this.buffer, index, avail);
         if(readCount < 0) {
            throw new IOException("Read Error: " + readCount);
         }

         // Partial reads accumulate: with avail 10 and a read of 6, the next read fills offsets 6
         // to 9.
         avail -= readCount;
         index += readCount;
      }
   }

   public synchronized int readInt(boolean bigEndian, SignatureChecker signChecker) throws IOException {
      if(this.buffer == null) {
         throw new IOException("Already closed");
      } else if(this.available() < 4) {
         throw new IOException("Data not enough");
      } else {
         int value;
         // Big-endian puts the first byte highest, so bytes 12 34 56 78 give 0x12345678 and
         // little-endian gives 0x78563412. Each mask keeps only the eight bits the shifted byte
         // lands on, dropping sign extension from byte promotion.
         if(bigEndian) {
            value = this.buffer[this.position + 3] & 255 | this.buffer[this.position + 2] << 8 & '\uff00' | this.buffer[this.position + 1] << 16 & 16711680 | this.buffer[this.position] << 24 & -16777216;
         } else {
            value = this.buffer[this.position] & 255 | this.buffer[this.position + 1] << 8 & '\uff00' | this.buffer[this.position + 2] << 16 & 16711680 | this.buffer[this.position + 3] << 24 & -16777216;
         }

         // Checked after decoding but before advancing, so on failure the position still points at
         // these four bytes.
         if(signChecker != null && !signChecker.verify(this.buffer, this.position, 4)) {
            throw new IOException("Sign failure");
         } else {
            this.position += 4;
            return value;
         }
      }
   }

   public synchronized long readLong(boolean bigEndian, SignatureChecker signChecker) throws IOException {
      if(this.buffer == null) {
         throw new IOException("Already closed");
      } else if(this.available() < 8) {
         throw new IOException("Data not enough");
      } else {
         long value;
         if(bigEndian) {
            // Each byte is cast to long before shifting, since an int shift by 32 or more wraps
            // modulo 32.
            value = (long)this.buffer[this.position + 7] & 255L | (long)this.buffer[this.position + 6] << 8 & 65280L | (long)this.buffer[this.position + 5] << 16 & 16711680L | (long)this.buffer[this.position + 4] << 24 & 4278190080L | (long)this.buffer[this.position + 3] << 32 & 1095216660480L | (long)this.buffer[this.position + 2] << 40 & 280375465082880L | (long)this.buffer[this.position + 1] << 48 & 71776119061217280L | (long)this.buffer[this.position] << 56 & -72057594037927936L;
         } else {
            value = (long)this.buffer[this.position] & 255L | (long)this.buffer[this.position + 1] << 8 & 65280L | (long)this.buffer[this.position + 2] << 16 & 16711680L | (long)this.buffer[this.position + 3] << 24 & 4278190080L | (long)this.buffer[this.position + 4] << 32 & 1095216660480L | (long)this.buffer[this.position + 5] << 40 & 280375465082880L | (long)this.buffer[this.position + 6] << 48 & 71776119061217280L | (long)this.buffer[this.position + 7] << 56 & -72057594037927936L;
         }

         if(signChecker != null && !signChecker.verify(this.buffer, this.position, 8)) {
            throw new IOException("Sign failure");
         } else {
            this.position += 8;
            return value;
         }
      }
   }

   public synchronized int available() {
      return this.buffer != null?this.buffer.length - this.position:0;
   }

   public synchronized void close() {
      this.buffer = null;
   }

   public synchronized int getPosition() {
      return this.position;
   }

   /**
    * Every call pushes, and the read limit is not needed because the whole data stays in memory.
    */
   public synchronized void mark(int readlimit) {
      this.marks.push(this.position);
   }

   public synchronized boolean markSupported() {
      return true;
   }

   /**
    * Returns the previous position so a caller can jump elsewhere and later restore it.
    */
   public synchronized int setPosition(int position) {
      int oldPosition = this.position;
      this.position = position;
      return oldPosition;
   }

   public synchronized int read() throws IOException {
      if(this.buffer == null) {
         throw new IOException("Already closed");
      } else if(this.position < this.buffer.length) {
         // Masking yields 0 to 255, keeping -1 free for end of data.
         int value = this.buffer[this.position] & 255;
         ++this.position;
         return value;
      } else {
         return -1;
      }
   }

   public synchronized void reset() {
      // With no marks pushed, the position is left as it is.
      if(this.marks.size() > 0) {
         this.position = ((Integer)this.marks.pop()).intValue();
      }

   }

   /**
    * Advances by n when more than n bytes remain, otherwise to the end: with length 10 at position
    * 4, skip(3) reaches 7 and returns 3, skip(10) reaches 10 and returns 6.
    */
   public long skip(long n) {
      int remain = this.buffer.length - this.position;
      if((long)remain > n) {
         this.position = (int)((long)this.position + (4294967295L & n));
         return n;
      } else {
         this.position += remain;
         return (long)remain;
      }
   }

   /**
    * Copies at most the remaining bytes, so it returns fewer than length near the end, and -1 once
    * exhausted.
    */
   public synchronized int read(byte[ ] values, int offset, int length) throws IOException {
      if(this.buffer == null) {
         throw new IOException("Already closed");
      } else {
         int avail = this.available();
         int count;
         if(avail < length) {
            count = this.available();
         } else {
            count = length;
         }

         if(count > 0) {
            System.arraycopy(this.buffer, this.position, values, offset, count);
            this.position += count;
         }

         // A zero length returns 0 even when no data remains.
         return count == 0 && length > 0 ? -1 : count;
      }
   }
}
