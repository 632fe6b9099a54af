/*
 * Produces a 16-byte string in toString from sixteen int constants, each reduced to one byte by an
 * unsigned shift and a 255 mask. The StartupTask passed in is stored but not read by toString, and
 * nothing is cached between calls.
 */
package dev.lone.serverbooster.strings;

class StringConstantX {
   /**
    * Overwritten before each byte, so only the most recent constant is kept; it carries no state
    * between calls.
    */
   int scratch;
   final StartupTask owner;

   StringConstantX(StartupTask owner) {
      this.owner = owner;
   }

   // Assembles the string byte by byte from shifted constants.
   @Override
   public String toString() {
      byte[] bytes = new byte[16];
      this.scratch = 2104291878;
      // Because >>> fills with zeros and & 255 keeps only the low 8 bits, each byte depends only
      // on the 8 bits at the given offset, whatever the constant's sign.
      bytes[0] = (byte)(scratch >>> 13 & 255);
      this.scratch = -1716079986;
      bytes[1] = (byte)(scratch >>> 7 & 255);
      this.scratch = 172300104;
      bytes[2] = (byte)(scratch >>> 4 & 255);
      this.scratch = -720795771;
      bytes[3] = (byte)(scratch >>> 20 & 255);
      this.scratch = -13933188;
      bytes[4] = (byte)(scratch >>> 11 & 255);
      this.scratch = -812263824;
      bytes[5] = (byte)(scratch >>> 10 & 255);
      this.scratch = 217947450;
      bytes[6] = (byte)(scratch >>> 21 & 255);
      this.scratch = 213660842;
      bytes[7] = (byte)(scratch >>> 7 & 255);
      this.scratch = 939975566;
      bytes[8] = (byte)(scratch >>> 12 & 255);
      this.scratch = 2105494917;
      bytes[9] = (byte)(scratch >>> 8 & 255);
      this.scratch = -570007141;
      bytes[10] = (byte)(scratch >>> 8 & 255);
      this.scratch = 1567547645;
      bytes[11] = (byte)(scratch >>> 16 & 255);
      this.scratch = -217434811;
      bytes[12] = (byte)(scratch >>> 19 & 255);
      this.scratch = -751246032;
      bytes[13] = (byte)(scratch >>> 19 & 255);
      this.scratch = -1248245825;
      bytes[14] = (byte)(scratch >>> 14 & 255);
      this.scratch = -416791027;
      bytes[15] = (byte)(scratch >>> 20 & 255);
      // Bytes are decoded with the platform default charset, so the characters returned can differ
      // between systems when any byte is above 127.
      return new String(bytes);
   }
}
