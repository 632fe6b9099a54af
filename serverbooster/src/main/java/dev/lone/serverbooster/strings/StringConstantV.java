/*
 * Yields a fixed 24-character byte string from toString, built from int constants instead of a
 * literal. Each instance holds the StartupTask passed to its constructor, which toString never
 * reads. Every call rebuilds the array and returns a new String, with no caching.
 */
package dev.lone.serverbooster.strings;

class StringConstantV {
   /**
    * Holds only the constant for the byte being built; after toString it keeps the last constant,
    * which nothing shown reads.
    */
   int scratch;
   final StartupTask owner;

   StringConstantV(StartupTask owner) {
      this.owner = owner;
   }

   // Assembles the string byte by byte from shifted constants.
   @Override
   public String toString() {
      // Array length fixes the string length at 24 bytes; each slot is written once, in index
      // order.
      byte[] bytes = new byte[24];
      this.scratch = -36092481;
      // The unsigned shift brings a chosen 8-bit window of the constant down to the low bits, and
      // & 255 drops everything above, so the sign of a negative constant cannot spread into the
      // byte; the cast keeps those same 8 bits.
      bytes[0] = (byte)(scratch >>> 2 & 255);
      this.scratch = -627368503;
      bytes[1] = (byte)(scratch >>> 2 & 255);
      this.scratch = -1457376450;
      bytes[2] = (byte)(scratch >>> 3 & 255);
      this.scratch = -2072078529;
      bytes[3] = (byte)(scratch >>> 7 & 255);
      this.scratch = 1652318891;
      bytes[4] = (byte)(scratch >>> 8 & 255);
      this.scratch = -1025026185;
      bytes[5] = (byte)(scratch >>> 12 & 255);
      this.scratch = 135845640;
      bytes[6] = (byte)(scratch >>> 9 & 255);
      this.scratch = 1479927997;
      bytes[7] = (byte)(scratch >>> 15 & 255);
      this.scratch = 1768699300;
      bytes[8] = (byte)(scratch >>> 2 & 255);
      this.scratch = 1854109701;
      bytes[9] = (byte)(scratch >>> 21 & 255);
      this.scratch = 439307166;
      bytes[10] = (byte)(scratch >>> 6 & 255);
      this.scratch = 1894693121;
      bytes[11] = (byte)(scratch >>> 24 & 255);
      this.scratch = -1016312919;
      bytes[12] = (byte)(scratch >>> 16 & 255);
      this.scratch = 492696462;
      bytes[13] = (byte)(scratch >>> 22 & 255);
      this.scratch = 1523162169;
      bytes[14] = (byte)(scratch >>> 10 & 255);
      this.scratch = -1918478384;
      bytes[15] = (byte)(scratch >>> 18 & 255);
      this.scratch = -305601102;
      bytes[16] = (byte)(scratch >>> 21 & 255);
      this.scratch = -1116991395;
      bytes[17] = (byte)(scratch >>> 1 & 255);
      this.scratch = 2055705263;
      bytes[18] = (byte)(scratch >>> 19 & 255);
      this.scratch = 182149140;
      bytes[19] = (byte)(scratch >>> 11 & 255);
      this.scratch = 1196469513;
      bytes[20] = (byte)(scratch >>> 20 & 255);
      this.scratch = 1683176088;
      bytes[21] = (byte)(scratch >>> 11 & 255);
      this.scratch = 458052952;
      bytes[22] = (byte)(scratch >>> 19 & 255);
      this.scratch = -730999845;
      bytes[23] = (byte)(scratch >>> 13 & 255);
      // new String(byte[]) decodes with the platform default charset, so bytes above 127 may turn
      // into different characters on different systems.
      return new String(bytes);
   }
}
