package export;

import android.content.Context;
import android.media.MediaCodec;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.ReporterHolder;

/**
 * Prepares HEVC export after the user switched it: creates and releases an HEVC encoder once in
 * the background, so that a device whose encoder fails is reported before the next export.
 */
public class HevcExportPreparer {
  public HevcExportPreparer(Context context) {
  }

  public void prepare(Context context) {
    AppInfo.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          MediaCodec encoder = MediaCodec.createEncoderByType("video/hevc");
          encoder.release();
        } catch (Throwable t) {
          ReporterHolder.getReporter().logException(t);
        }
      }
    });
  }
}
