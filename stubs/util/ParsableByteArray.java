// Stand-in for the media library's ParsableByteArray (moved to package util): a byte array with a
// read position and a limit, read big-endian.
package util;

public final class ParsableByteArray {

  private byte[] data;
  private int position;
  private int limit;

  /** An empty array. */
  public ParsableByteArray() {
    data = Util.EMPTY_BYTE_ARRAY;
  }

  /** A zeroed array of the given length, limit at its end. */
  public ParsableByteArray(int limit) {
    data = new byte[limit];
    this.limit = limit;
  }

  /** Position to 0 and limit to the given value; the array grows (zeroed) if it is too small. */
  public void reset(int limit) {
    reset(capacity() < limit ? new byte[limit] : data, limit);
  }

  /** Wraps the given array: position 0, limit at its end. */
  public void reset(byte[] data) {
    reset(data, data.length);
  }

  private void reset(byte[] data, int limit) {
    this.data = data;
    this.limit = limit;
    position = 0;
  }

  public byte[] getData() {
    return data;
  }

  public int capacity() {
    return data.length;
  }

  public int limit() {
    return limit;
  }

  public void setLimit(int limit) {
    if (limit < 0 || limit > data.length) {
      throw new IllegalArgumentException("limit " + limit + " outside 0.." + data.length);
    }
    this.limit = limit;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    if (position < 0 || position > limit) {
      throw new IllegalArgumentException("position " + position + " outside 0.." + limit);
    }
    this.position = position;
  }

  public int bytesLeft() {
    return limit - position;
  }

  public void readBytes(byte[] buffer, int offset, int length) {
    checkAvailable(length);
    System.arraycopy(data, position, buffer, offset, length);
    position += length;
  }

  public int readUnsignedByte() {
    checkAvailable(1);
    return data[position++] & 0xFF;
  }

  public int readUnsignedShort() {
    checkAvailable(2);
    int value = (data[position] & 0xFF) << 8 | (data[position + 1] & 0xFF);
    position += 2;
    return value;
  }

  public int readInt() {
    checkAvailable(4);
    int value = (data[position] & 0xFF) << 24
        | (data[position + 1] & 0xFF) << 16
        | (data[position + 2] & 0xFF) << 8
        | (data[position + 3] & 0xFF);
    position += 4;
    return value;
  }

  private void checkAvailable(int length) {
    if (length > bytesLeft()) {
      throw new IndexOutOfBoundsException("reading " + length + " bytes with " + bytesLeft() + " left");
    }
  }
}
