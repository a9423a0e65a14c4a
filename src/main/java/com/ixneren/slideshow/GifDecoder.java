/*
 * Reads the whole GIF into memory, then one parse pass walks its blocks and records each image's
 * offset, colour table, delay, transparency and disposal without decoding any pixels. Each advance
 * applies the previous frame's disposal to a persistent ARGB canvas, LZW-decodes the next frame
 * from its saved offset and paints it over that canvas. After the last frame it wraps to a cleared
 * canvas. A load has to come before advance, and getFrame and getFrameDelay report whatever
 * advance last composed.
 */
package com.ixneren.slideshow;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes an animated GIF frame by frame. Loading reads the whole file and finds its frames;
 * {@link #advance()} then composes the next frame (with the disposal of the one before), and
 * {@link #getFrame()} returns it as a new bitmap.
 */
class GifDecoder {
  /**
   * A file that parses but holds no image block still returns OK, with a frame count of zero.
   */
  static final int STATUS_OK = 0;
  static final int STATUS_FORMAT_ERROR = 1;

  /** Browsers show frames with a delay under 20 ms for 100 ms; so does this decoder. */
  private static final int DEFAULT_DELAY_MS = 100;

  /**
   * dataStart is the offset of the frame's LZW minimum-code-size byte, so decodeLzw can reread the
   * frame's pixels each time the loop reaches it.
   */
  private static class Frame {
    int x, y, width, height;
    boolean interlaced;
    int[] colorTable;
    int transparentIndex = -1;
    int delayMs;
    int disposal;
    int dataStart;
  }

  private byte[] data;
  private int pos;
  private int width;
  private int height;
  private int[] globalColorTable;
  private final List<Frame> frames = new ArrayList<>();

  /**
   * image is the composed canvas of width*height ARGB pixels and keeps its content between frames,
   * since a frame may cover only part of it; previousImage is the snapshot that a disposal-3 frame
   * restores.
   */
  private int[] image;
  private int[] previousImage;
  /**
   * Stays -1 until the first advance, and getFrameDelay returns 0 until then.
   */
  private int frameIndex = -1;

  int loadFile(String path) throws IOException {
    try (FileInputStream in = new FileInputStream(path)) {
      return load(in, 0);
    }
  }

  int open(String path) throws IOException {
    return loadFile(path);
  }

  /**
   * @param length the expected length, used only as the buffer's first size.
   */
  int load(InputStream in, int length) {
    // Reads until read returns 0 or -1, then closes the stream. Any IO or runtime failure, such as
    // an index past the end of a truncated file, leaves no frames and gives a format error.
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 1024));
      byte[] buffer = new byte[16384];
      int n;
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
      in.close();
      data = out.toByteArray();
      return parse();
    } catch (IOException | RuntimeException e) {
      frames.clear();
      return STATUS_FORMAT_ERROR;
    }
  }

  private int parse() {
    frames.clear();
    frameIndex = -1;
    pos = 0;
    if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
      return STATUS_FORMAT_ERROR;
    }
    // Skips the six-byte signature and version; the logical screen size follows as two
    // little-endian shorts.
    pos = 6;
    width = readShort();
    height = readShort();
    int packed = readByte();
    pos += 2; // background colour index and pixel aspect ratio
    // The table size comes from the low three bits: 2 << 0 gives 2 entries and 2 << 7 gives 256,
    // each entry three bytes long.
    globalColorTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;

    // A graphic control block sets these values for the next image only; they return to their
    // defaults once that image is stored.
    int transparentIndex = -1;
    int delayMs = DEFAULT_DELAY_MS;
    int disposal = 0;
    while (pos < data.length) {
      int block = readByte();
      if (block == 0x21) {
        int label = readByte();
        if (label == 0xF9) {
          readByte(); // block size
          int flags = readByte();
          // Delays are in hundredths of a second: 5 becomes 50 ms, while 1 becomes 10 ms, which is
          // under 20 and so is shown for 100 ms.
          int delay = readShort() * 10;
          int index = readByte();
          disposal = (flags >> 2) & 7;
          transparentIndex = (flags & 1) != 0 ? index : -1;
          delayMs = delay < 20 ? DEFAULT_DELAY_MS : delay;
        }
        skipSubBlocks();
      } else if (block == 0x2C) {
        Frame frame = new Frame();
        frame.x = readShort();
        frame.y = readShort();
        frame.width = readShort();
        frame.height = readShort();
        int flags = readByte();
        frame.interlaced = (flags & 0x40) != 0;
        // Bit 7 of the image flags selects a local table, otherwise the global one is used; with
        // neither, the frame cannot be coloured and the whole load fails.
        frame.colorTable = (flags & 0x80) != 0 ? readColorTable(2 << (flags & 7)) : globalColorTable;
        if (frame.colorTable == null) {
          return STATUS_FORMAT_ERROR;
        }
        frame.transparentIndex = transparentIndex;
        frame.delayMs = delayMs;
        frame.disposal = disposal;
        // Only the offset is kept here; the pixel sub-blocks are skipped and decoded later in
        // advance.
        frame.dataStart = pos;
        readByte(); // LZW minimum code size
        skipSubBlocks();
        frames.add(frame);
        transparentIndex = -1;
        delayMs = DEFAULT_DELAY_MS;
        disposal = 0;
      } else {
        break; // 0x3B trailer, or an unknown block
      }
    }
    if (width <= 0 || height <= 0) {
      return STATUS_FORMAT_ERROR;
    }
    // Allocated anew on each parse, so a reload with other dimensions gets a canvas that fits.
    image = new int[width * height];
    return STATUS_OK;
  }

  int getFrameCount() {
    return frames.size();
  }

  int getWidth() {
    return width;
  }

  int getHeight() {
    return height;
  }

  /**
   * Moves to the next frame, after the last one back to the first, and composes it.
   */
  void advance() {
    if (frames.isEmpty()) {
      return;
    }
    // The disposal of the frame just shown comes first: 2 clears its rectangle to transparent, 3
    // puts back the canvas from before it was drawn, and other values leave it in place.
    if (frameIndex >= 0) {
      Frame last = frames.get(frameIndex);
      if (last.disposal == 2) {
        fillRect(last, 0);
      } else if (last.disposal == 3 && previousImage != null) {
        System.arraycopy(previousImage, 0, image, 0, image.length);
      }
    }
    frameIndex = (frameIndex + 1) % frames.size();
    // After the last frame the canvas is cleared, so each loop starts from blank rather than from
    // the previous loop's end state.
    if (frameIndex == 0) {
      java.util.Arrays.fill(image, 0);
    }
    Frame frame = frames.get(frameIndex);
    // The snapshot is taken before drawing so that it holds what lay under this frame.
    if (frame.disposal == 3) {
      previousImage = image.clone();
    }
    drawFrame(frame);
  }

  void nextFrame() {
    advance();
  }

  /**
   * Built from the canvas on every call, so repeated calls without advance give equal but separate
   * bitmaps.
   */
  Bitmap getFrame() {
    return Bitmap.createBitmap(image, width, height, Bitmap.Config.ARGB_8888);
  }

  Bitmap getFrameBitmap() {
    return getFrame();
  }

  int getFrameDelay() {
    return frameIndex < 0 ? 0 : frames.get(frameIndex).delayMs;
  }

  int getFrameDelayMs() {
    return getFrameDelay();
  }

  private void fillRect(Frame frame, int color) {
    // Clipped to the canvas, so a frame that reaches past the logical screen does not index
    // outside image.
    for (int y = frame.y; y < Math.min(frame.y + frame.height, height); y++) {
      for (int x = frame.x; x < Math.min(frame.x + frame.width, width); x++) {
        image[y * width + x] = color;
      }
    }
  }

  private void drawFrame(Frame frame) {
    byte[] indices = decodeLzw(frame);
    int row = 0;
    int pass = 0;
    // Example: for a 10-row interlaced frame the data rows land on canvas rows 0 and 8, then 4,
    // then 2 and 6, then 1, 3, 5, 7 and 9.
    int step = frame.interlaced ? 8 : 1;
    for (int i = 0; i < frame.height; i++) {
      int line = i;
      if (frame.interlaced) {
        // Interlaced rows come as every 8th from 0, every 8th from 4, every 4th from 2 and every
        // 2nd from 1.
        while (row >= frame.height && pass < 3) {
          pass++;
          row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
          step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
        }
        line = row;
        row += step;
      }
      int y = frame.y + line;
      if (y >= height) {
        continue;
      }
      for (int j = 0; j < frame.width; j++) {
        int x = frame.x + j;
        int index = indices[i * frame.width + j] & 0xff;
        // A transparent index writes nothing, so the canvas shows through; an index past the end
        // of the table is skipped as well.
        if (x < width && index != frame.transparentIndex && index < frame.colorTable.length) {
          image[y * width + x] = frame.colorTable[index];
        }
      }
    }
  }

  /**
   * The frame's colour indices, row by row as stored; missing data leaves index 0.
   */
  private byte[] decodeLzw(Frame frame) {
    int pixelCount = frame.width * frame.height;
    byte[] out = new byte[pixelCount];
    pos = frame.dataStart;
    int minCodeSize = readByte();
    byte[] codes = readSubBlocks();

    // Example with minCodeSize 8: clear is 256, end is 257, the first new code is 258 and codes
    // start 9 bits wide. Codes grow to at most 12 bits, which is why the tables hold 4096 entries.
    int clear = 1 << minCodeSize;
    int end = clear + 1;
    short[] prefix = new short[4096];
    byte[] suffix = new byte[4096];
    byte[] firstByte = new byte[4096];
    int[] length = new int[4096];
    for (int i = 0; i < clear; i++) {
      suffix[i] = (byte) i;
      firstByte[i] = (byte) i;
      length[i] = 1;
    }
    int codeSize = minCodeSize + 1;
    int next = end + 1;
    int previous = -1;
    int bits = 0;
    int bitCount = 0;
    int byteIndex = 0;
    int written = 0;
    byte[] stack = new byte[4097];

    while (written < pixelCount) {
      while (bitCount < codeSize && byteIndex < codes.length) {
        // Codes are packed least significant bit first across the joined sub-block bytes.
        bits |= (codes[byteIndex++] & 0xff) << bitCount;
        bitCount += 8;
      }
      if (bitCount < codeSize) {
        break;
      }
      int code = bits & ((1 << codeSize) - 1);
      bits >>>= codeSize;
      bitCount -= codeSize;

      // A clear code resets the code width and the table fill, so the next code must be a literal.
      if (code == clear) {
        codeSize = minCodeSize + 1;
        next = end + 1;
        previous = -1;
        continue;
      }
      if (code == end) {
        break;
      }
      int entry;
      if (previous == -1) {
        if (code >= clear) {
          break;
        }
        out[written++] = suffix[code];
        previous = code;
        continue;
      }
      byte first;
      if (code < next) {
        entry = code;
        first = firstByte[code];
      } else if (code == next) {
        entry = -1;
        first = firstByte[previous];
      } else {
        break;
      }
      // Example: when next reaches 512 with 9-bit codes, the codes become 10 bits. Once the table
      // is full at 4096, nothing more is added and the width stays at 12 until a clear code.
      if (next < 4096) {
        prefix[next] = (short) previous;
        suffix[next] = first;
        firstByte[next] = firstByte[previous];
        length[next] = length[previous] + 1;
        next++;
        if (next == (1 << codeSize) && codeSize < 12) {
          codeSize++;
        }
      }
      if (entry == -1) {
        entry = next - 1;
      }
      // Writes the entry's string, which is built backwards from its last byte.
      int size = length[entry];
      int c = entry;
      for (int k = size - 1; k >= 0; k--) {
        stack[k] = suffix[c];
        c = prefix[c];
      }
      // Output stops at the frame's pixel count even in the middle of a string; any shortfall
      // stays 0.
      for (int k = 0; k < size && written < pixelCount; k++) {
        out[written++] = stack[k];
      }
      previous = code;
    }
    return out;
  }

  private int readByte() {
    return data[pos++] & 0xff;
  }

  private int readShort() {
    // Little-endian: the low byte comes first.
    return readByte() | (readByte() << 8);
  }

  private int[] readColorTable(int count) {
    int[] table = new int[count];
    for (int i = 0; i < count; i++) {
      // Java evaluates the three reads left to right, so the bytes map to red, green and blue in
      // file order, with alpha forced opaque.
      table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
    }
    return table;
  }

  private void skipSubBlocks() {
    int size;
    // Sub-blocks are length-prefixed, and the chain ends at a zero length byte.
    while ((size = readByte()) > 0) {
      pos += size;
    }
  }

  private byte[] readSubBlocks() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int size;
    while (pos < data.length && (size = readByte()) > 0) {
      // The copy is clamped to the end of the data when the last block is truncated.
      out.write(data, pos, Math.min(size, data.length - pos));
      pos += size;
    }
    return out.toByteArray();
  }
}
