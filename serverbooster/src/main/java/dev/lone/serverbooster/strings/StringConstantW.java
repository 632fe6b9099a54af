/*
 * Same scheme as its sibling classes, producing a 9-byte string from toString, each byte taken as
 * an 8-bit window of an int constant.
 */
package dev.lone.serverbooster.strings;

class StringConstantW {
   int scratch;
   final StartupTask owner;

   StringConstantW(StartupTask owner) {
      this.owner = owner;
   }

   // Assembles the string byte by byte from shifted constants.
   @Override
   public String toString() {
      // Nine slots, filled in order. Shift amounts differ per byte, so each constant is read at
      // its own bit offset.
      byte[] bytes = new byte[9];
      this.scratch = -21665862;
      bytes[0] = (byte)(scratch >>> 8 & 255);
      this.scratch = 935342742;
      bytes[1] = (byte)(scratch >>> 7 & 255);
      this.scratch = 1775337482;
      bytes[2] = (byte)(scratch >>> 18 & 255);
      this.scratch = -1417341618;
      bytes[3] = (byte)(scratch >>> 2 & 255);
      this.scratch = -601806039;
      bytes[4] = (byte)(scratch >>> 3 & 255);
      this.scratch = 112577190;
      bytes[5] = (byte)(scratch >>> 10 & 255);
      this.scratch = 993906467;
      bytes[6] = (byte)(scratch >>> 23 & 255);
      this.scratch = 1497714380;
      bytes[7] = (byte)(scratch >>> 22 & 255);
      this.scratch = -130478731;
      bytes[8] = (byte)(scratch >>> 15 & 255);
      // The platform default charset turns the bytes into characters, and a new String is made on
      // every call.
      return new String(bytes);
   }
}
