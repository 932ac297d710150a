/*
 * Computes a 64-bit CRC through the standard Checksum interface, one byte at a time, from a table
 * built once at class load. The value starts at zero, gets no final XOR, and reset returns it to
 * zero.
 */
package app.launcher;

import java.util.zip.Checksum;

public final class Crc64Checksum implements Checksum {

   private static final long[] crcTable = new long[256];
   static {
      for (int i = 0; i < 256; i++) {
         long c = (long) i << 56;
         for (int k = 0; k < 8; k++) c = c << 1 ^ (c < 0 ? 0x42F0E1EBA9EA3693L : 0);
         crcTable[i] = c;
      }
   }
   private long crc = 0L;

   @Override
   public final void update(final int b) {
      this.updateByte((byte) b);
   }

   private void updateByte(final byte b) {
      // The top byte of crc XORed with the input byte picks the table entry; masking with 0xFF
      // drops the sign extension of both.
      crc = crcTable[(int) (crc >> 56 ^ b) & 0xFF] ^ crc << 8;
   }

   @Override
   public final void update(final byte[] b, final int off, final int len) {
      int i = off;
      for (var length = len; length > 0; --length) {
         this.updateByte(b[i++]);
      }
   }

   @Override
   public final long getValue() {
      return crc;
   }

   @Override
   public final void reset() {
      crc = 0L;
   }
}
