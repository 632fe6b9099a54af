/*
 * Builds a 13-byte string each time toString is called, pulling one 8-bit window from each of
 * thirteen int constants. The owner reference is kept from construction but not read here.
 */
package dev.lone.serverbooster.strings;

class StringConstantY {
   int scratch;
   final StartupTask owner;

   StringConstantY(StartupTask owner) {
      this.owner = owner;
   }

   // Assembles the string byte by byte from shifted constants.
   @Override
   public String toString() {
      // The thirteen slots are each written once, in index order, before the array is turned into
      // a String.
      byte[] bytes = new byte[13];
      this.scratch = -916903667;
      // The shift picks the window's bit offset and the mask cuts it to 8 bits; large shifts such
      // as 24 leave only the top byte of the constant.
      bytes[0] = (byte)(scratch >>> 14 & 255);
      this.scratch = 139965626;
      bytes[1] = (byte)(scratch >>> 7 & 255);
      this.scratch = -1779115802;
      bytes[2] = (byte)(scratch >>> 1 & 255);
      this.scratch = 271266181;
      bytes[3] = (byte)(scratch >>> 2 & 255);
      this.scratch = 1656861403;
      bytes[4] = (byte)(scratch >>> 24 & 255);
      this.scratch = 365795156;
      bytes[5] = (byte)(scratch >>> 13 & 255);
      this.scratch = 424289401;
      bytes[6] = (byte)(scratch >>> 22 & 255);
      this.scratch = -635278015;
      bytes[7] = (byte)(scratch >>> 2 & 255);
      this.scratch = 1374869702;
      bytes[8] = (byte)(scratch >>> 9 & 255);
      this.scratch = -1002919465;
      bytes[9] = (byte)(scratch >>> 2 & 255);
      this.scratch = -1444515113;
      bytes[10] = (byte)(scratch >>> 12 & 255);
      this.scratch = 834065406;
      bytes[11] = (byte)(scratch >>> 9 & 255);
      this.scratch = -283698758;
      bytes[12] = (byte)(scratch >>> 2 & 255);
      // A new String is created per call, decoded with the platform default charset.
      return new String(bytes);
   }
}
