/*
 * Returns a 16-byte string from toString, recomputed on every call from sixteen int constants,
 * each reduced to one byte by a shift and a mask. The StartupTask reference is stored at
 * construction and not used by toString.
 */
package dev.lone.serverbooster.strings;

class StringConstantZ {
   /**
    * Reset before every byte, so its value between calls is just the last constant written.
    */
   int scratch;
   final StartupTask owner;

   StringConstantZ(StartupTask owner) {
      this.owner = owner;
   }

   // Assembles the string byte by byte from shifted constants.
   @Override
   public String toString() {
      // Sixteen bytes, so the string has sixteen characters only when every byte decodes to
      // exactly one character in the default charset.
      byte[] bytes = new byte[16];
      this.scratch = -166028809;
      // Each byte is (constant >>> offset) & 255 and then cast. Both the offset and the constant
      // vary per slot, and there is no shared key or running state between slots.
      bytes[0] = (byte)(scratch >>> 6 & 255);
      this.scratch = -801837877;
      bytes[1] = (byte)(scratch >>> 1 & 255);
      this.scratch = 486571569;
      bytes[2] = (byte)(scratch >>> 22 & 255);
      this.scratch = 1243748780;
      bytes[3] = (byte)(scratch >>> 11 & 255);
      this.scratch = 1224487126;
      bytes[4] = (byte)(scratch >>> 7 & 255);
      this.scratch = -743060008;
      bytes[5] = (byte)(scratch >>> 5 & 255);
      this.scratch = -126885346;
      bytes[6] = (byte)(scratch >>> 16 & 255);
      this.scratch = -1915463026;
      bytes[7] = (byte)(scratch >>> 21 & 255);
      this.scratch = 535625125;
      bytes[8] = (byte)(scratch >>> 2 & 255);
      this.scratch = 2115708466;
      bytes[9] = (byte)(scratch >>> 4 & 255);
      this.scratch = 1630968018;
      bytes[10] = (byte)(scratch >>> 24 & 255);
      this.scratch = -1033072433;
      bytes[11] = (byte)(scratch >>> 16 & 255);
      this.scratch = 302636941;
      bytes[12] = (byte)(scratch >>> 13 & 255);
      this.scratch = 374088539;
      bytes[13] = (byte)(scratch >>> 13 & 255);
      this.scratch = 567859922;
      bytes[14] = (byte)(scratch >>> 9 & 255);
      this.scratch = -315464328;
      bytes[15] = (byte)(scratch >>> 8 & 255);
      // Decoding uses the platform default charset, and no result is cached.
      return new String(bytes);
   }
}
