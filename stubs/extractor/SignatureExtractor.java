// Stand-in for the media library's single-sample extractor (moved to package extractor, used by
// app.extractor.PngExtractor): recognises a file by its first signatureLength bytes (big-endian),
// and puts the whole file out as one key-frame sample of one track with the given MIME type.
package extractor;

import java.io.EOFException;
import java.io.InterruptedIOException;

public final class SignatureExtractor implements Extractor {

  private static final long TIME_UNSET = -9223372036854775807L;
  private static final int RESULT_CONTINUE = 0;
  private static final int RESULT_END_OF_INPUT = -1;
  private static final int READ_LENGTH = 8192;

  private final int fileSignature;
  private final int signatureLength;
  private final String mimeType;
  private final byte[] readBuffer = new byte[READ_LENGTH];

  private TrackOutput trackOutput;
  private int sampleSize;
  private boolean sampleWritten;

  public SignatureExtractor(int fileSignature, int signatureLength, String mimeType) {
    this.fileSignature = fileSignature;
    this.signatureLength = signatureLength;
    this.mimeType = mimeType;
  }

  @Override
  public boolean sniff(ExtractorInput input) throws EOFException, InterruptedIOException {
    byte[] signature = new byte[signatureLength];
    if (!input.peekFully(signature, 0, signatureLength, true)) {
      return false;
    }
    int value = 0;
    for (byte b : signature) {
      value = (value << 8) | (b & 0xFF);
    }
    return value == fileSignature;
  }

  @Override
  public void init(ExtractorOutput output) {
    trackOutput = output.track(0, ExtractorOutput.TRACK_TYPE_IMAGE);
    trackOutput.format(mimeType);
    output.endTracks();
    output.seekMap(new SeekMap.Unseekable(TIME_UNSET));
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws InterruptedIOException {
    if (sampleWritten) {
      return RESULT_END_OF_INPUT;
    }
    int count = input.read(readBuffer, 0, READ_LENGTH);
    if (count == -1) {
      trackOutput.sampleMetadata(0, TrackOutput.FLAG_KEY_FRAME, sampleSize);
      sampleWritten = true;
      return RESULT_END_OF_INPUT;
    }
    trackOutput.sampleData(readBuffer, 0, count);
    sampleSize += count;
    return RESULT_CONTINUE;
  }

  @Override
  public void seek(long position, long timeUs) {
    // Only a restart from the beginning is possible: the sample is written again from scratch.
    if (position == 0) {
      sampleSize = 0;
      sampleWritten = false;
    }
  }

  @Override
  public void release() {
  }
}
