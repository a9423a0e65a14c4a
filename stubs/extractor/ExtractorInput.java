// Stand-in for the media library's ExtractorInput (moved to package extractor): the input an
// Extractor reads, with a read position and a peek position that runs ahead of it.
// The methods declare only EOFException and InterruptedIOException: the moved extractors call
// them inside methods whose throws clauses allow no other IOException.
package extractor;

import java.io.EOFException;
import java.io.InterruptedIOException;

public interface ExtractorInput {

  /**
   * Reads up to length bytes at the read position. Returns the count read, or -1 at the end of
   * the input.
   */
  int read(byte[] buffer, int offset, int length) throws InterruptedIOException;

  /** Reads exactly length bytes; EOFException if the input ends first. */
  void readFully(byte[] target, int offset, int length) throws EOFException, InterruptedIOException;

  /** Skips exactly length bytes; EOFException if the input ends first. */
  void skipFully(int length) throws EOFException, InterruptedIOException;

  /** Copies length bytes at the peek position and moves the peek position past them. */
  void peekFully(byte[] target, int offset, int length) throws EOFException, InterruptedIOException;

  /**
   * As peekFully, but returns false instead of throwing when the input ends before the first
   * byte.
   */
  boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput)
      throws EOFException, InterruptedIOException;

  void advancePeekPosition(int length) throws EOFException, InterruptedIOException;

  /** Puts the peek position back on the read position. */
  void resetPeekPosition();

  long getPeekPosition();

  long getPosition();

  /** The length of the input in bytes, or -1 if it is not known. */
  long getLength();
}
