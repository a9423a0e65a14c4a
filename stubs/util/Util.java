// Stand-in for the media library's Util (moved to package util): the shared empty byte array.
package util;

public final class Util {
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

  private Util() {}
}
