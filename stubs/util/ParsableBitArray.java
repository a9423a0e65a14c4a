// Stand-in for the media library's ParsableBitArray (moved to package util): reads a byte array
// bit by bit, most significant bit first.
package util;

public final class ParsableBitArray {

  public byte[] data;

  private int bitPosition;

  public ParsableBitArray(byte[] data) {
    this.data = data;
  }

  /** Sets the read position, in bits from the start of the data. */
  public void setPosition(int position) {
    if (position < 0 || position > data.length * 8) {
      throw new IllegalArgumentException("bit position " + position + " outside 0.." + data.length * 8);
    }
    bitPosition = position;
  }

  public void skipBits(int numBits) {
    setPosition(bitPosition + numBits);
  }

  public boolean readBit() {
    if (bitPosition >= data.length * 8) {
      throw new IndexOutOfBoundsException("no bits left");
    }
    boolean bit = (data[bitPosition >> 3] & (0x80 >> (bitPosition & 7))) != 0;
    bitPosition++;
    return bit;
  }

  /** Reads up to 32 bits as an unsigned value (a 32-bit read may come out negative). */
  public int readBits(int numBits) {
    int value = 0;
    for (int i = 0; i < numBits; i++) {
      value = (value << 1) | (readBit() ? 1 : 0);
    }
    return value;
  }
}
