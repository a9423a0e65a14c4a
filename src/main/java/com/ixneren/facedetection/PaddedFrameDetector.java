/*
 * Wraps another detector and, before forwarding each frame, widens or heightens frames whose short
 * side would fall below 147 pixels once the long side is scaled to 640, or widens frames narrower
 * than 147 when neither side exceeds 1280. Padding copies the frame's grayscale bytes row by row
 * into a larger zeroed buffer, leaving the original pixels at the same coordinates, and builds a
 * new frame keeping the id, rotation and timestamp. isOperational, release and setFocus are passed
 * straight to the delegate.
 */
package com.ixneren.facedetection;

import android.graphics.ImageFormat;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Detector that pads small grayscale frames with zero bytes before passing them
 * to the wrapped detector.
 */
class PaddedFrameDetector extends Detector {
	/**
	 * The wrapped detector that receives every frame, padded or not, and whose resources are
	 * released through this class.
	 */
	private Detector delegate;
	
	public PaddedFrameDetector(Detector delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Keeps the width and adds zero rows at the bottom up to heightTolerance, which must be at
	 * least the current height or the copy would not fit; detect only passes larger values.
	 */
	private Frame padToHeight(Frame frame, int heightTolerance) {

		
		Frame.Metadata metadata = frame.getMetadata();
		int width = metadata.getWidth();
		int height = metadata.getHeight();
		int newHeight = heightTolerance;

		new StringBuilder().
				append("Padded image from: ").
				append(width).
				append("x").
				append(height).
				append(" to ").
				append(width).
				append("x").
				append(newHeight);

		ByteBuffer imageBytes = frame.getGrayscaleImageData();
		// arrayOffset locates where this buffer's data begins inside its backing array, so source
		// reads are shifted by it.
		int offset = imageBytes.arrayOffset();
		byte[] imageByteBuffer = imageBytes.array();
		
		
		ByteBuffer newBuffer = ByteBuffer.allocateDirect(width * newHeight);
		int newBufferOffset = newBuffer.arrayOffset();
		byte[] buf = newBuffer.array();
		
		// fill padding with zeros
		Arrays.fill(buf, (byte)0);
		
		// Rows have the same width in both buffers, so each row lands at the same index; only the
		// rows past height stay zero.
		for (int y = 0; y < height; ++y) {
			int rowStart = y * width;
			System.arraycopy(imageByteBuffer, rowStart + offset, buf, rowStart + newBufferOffset, width);
		}
		
		// Id, rotation and timestamp are carried over so the delegate sees the same frame identity
		// and orientation.
		Frame newFrame = new Frame.Builder().setImageData(newBuffer, width, newHeight, ImageFormat.NV21).
				setId(metadata.getId()).
				setRotation(metadata.getRotation()).
				setTimestampMillis(metadata.getTimestampMillis()).
				build();
		return newFrame;
	}
	
	/**
	 * Keeps the height and widens each row to widthTolerance with zeros on the right;
	 * widthTolerance must be at least the current width.
	 */
	private Frame padToWidth(Frame frame, int widthTolerance) {
		Frame.Metadata metadata = frame.getMetadata();
		int width = metadata.getWidth();
		int height = metadata.getHeight();
		int newWidth = widthTolerance;

		new StringBuilder().
				append("Padded image from: ").
				append(width).
				append("x").
				append(height).
				append(" to ").
				append(newWidth).
				append("x").
				append(height);

		ByteBuffer imageBytes = frame.getGrayscaleImageData();
		int offset = imageBytes.arrayOffset();
		byte[] imageByteBuffer = imageBytes.array();
		
		
		ByteBuffer newBuffer = ByteBuffer.allocateDirect(newWidth * height);
		int newBufferOffset = newBuffer.arrayOffset();
		byte[] buf = newBuffer.array();
		
		// fill padding with zeros
		Arrays.fill(buf, (byte)0);
		
		for (int y = 0; y < height; ++y) {
			int origRowStart = y * width;
			// Rows are laid out with the new stride, so row y starts at y * newWidth; e.g. width
			// 100 padded to 147 puts row 2 at 294 and leaves 47 zero bytes after each copied row.
			int newRowStart = y * newWidth;
			System.arraycopy(imageByteBuffer, origRowStart + offset, buf, newRowStart + newBufferOffset, width);
		}
		
		Frame newFrame = new Frame.Builder().setImageData(newBuffer, newWidth, height, ImageFormat.NV21).
				setId(metadata.getId()).
				setRotation(metadata.getRotation()).
				setTimestampMillis(metadata.getTimestampMillis()).
				build();
		return newFrame;
		
	}
	@Override
	public SparseArray<Face> detect(Frame frame) {
		// Height is checked first, so a frame with both sides over 1280 is only ever widened,
		// never heightened.
		int width = frame.getMetadata().getWidth();
		int height = frame.getMetadata().getHeight();
		
		
		// pad the other side when it would be smaller than 147 after scaling the long side to 640
		if (height > 1280){
			// ratio is the downscale factor that brings height to 640; e.g. a 400x2000 frame gives
			// 3.125 and a scaled width of 128, below 147, so it is padded to ceil(147 * 3.125) =
			// 460 wide.
			double ratio = ((double) height) / 640;

			if (Math.floor(width / ratio) < 147) {
				int targetWidth = (int) Math.ceil(147 * ratio);
				frame = padToWidth(frame, targetWidth);
				
			}
		}
		else if (width > 1280) {
			// Mirror case for wide frames: a 3000x500 frame gives ratio 4.6875 and a scaled height
			// of 106, so it is padded to ceil(147 * 4.6875) = 690 high.
			double ratio = ((double) width) / 640;
			if (Math.floor(height / ratio) < 147) {
				int targetHeight = (int) Math.ceil(147 * ratio);
				frame = padToHeight(frame, targetHeight);

			}
		}
		else if (width < 147) {
			// pad narrow frames to a width of 147
			frame = padToWidth(frame, 147);
		}
		
		// A frame with both sides at most 1280 and width at least 147 reaches the delegate
		// unchanged, whatever its height.
		return delegate.detect(frame);
	}

	@Override
	public boolean isOperational() {
		return delegate.isOperational();
	}

	@Override
	public void release() {
		delegate.release();
	}

	@Override
	public boolean setFocus(int id) {
		return delegate.setFocus(id);
	}

}
