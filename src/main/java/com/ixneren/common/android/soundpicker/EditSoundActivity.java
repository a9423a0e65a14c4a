package com.ixneren.common.android.soundpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.FileUtils;
import app.util.TimeUtils;

import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.SoundMetadata;
import com.ixneren.slideshow.R;

import java.io.InputStream;
import java.util.Locale;

/**
 * Prepares a picked sound file for import: copies it into the output folder and shows its title
 * and length for the user to confirm. The result carries the copy's path ("aa"), length in ms
 * ("bb") and title ("cc"), as SoundFileInfo.fromIntent reads them. A file that can't be read or is
 * longer than the maximum cancels; with return-errors set the cancel carries "eoeo" = true and the
 * source path under "a".
 */
public class EditSoundActivity extends Activity {
  private static final String TAG = "EditSoundActivity";

  private static final String EXTRA_SOURCE = "source";
  private static final String EXTRA_OUTPUT_DIR = "output_dir";
  private static final String EXTRA_MAX_DURATION = "max_duration";
  private static final String EXTRA_DEFAULT_DURATION = "default_duration";
  private static final String EXTRA_RETURN_ERRORS = "return_errors";

  public static class IntentBuilder {
    private final Intent intent;

    public IntentBuilder(Context context) {
      intent = new Intent(context, EditSoundActivity.class);
    }

    public IntentBuilder setSourceUri(Uri uri) {
      intent.putExtra(EXTRA_SOURCE, uri);
      return this;
    }

    public IntentBuilder setOutputDir(String dir) {
      intent.putExtra(EXTRA_OUTPUT_DIR, dir);
      return this;
    }

    /** In seconds. */
    public IntentBuilder setMaxDuration(int seconds) {
      intent.putExtra(EXTRA_MAX_DURATION, seconds);
      return this;
    }

    /** In seconds: the length the editor suggests for a longer sound. */
    public IntentBuilder setDefaultDuration(int seconds) {
      intent.putExtra(EXTRA_DEFAULT_DURATION, seconds);
      return this;
    }

    public IntentBuilder setReturnErrors(boolean returnErrors) {
      intent.putExtra(EXTRA_RETURN_ERRORS, returnErrors);
      return this;
    }

    public Intent build() {
      return intent;
    }
  }

  /**
   * The title a sound gets from its file name: the name without its extension.
   */
  public static String getTitleFromFileName(String fileName) {
    return FileUtils.removeExtension(fileName);
  }

  /**
   * A new file path in dir, named after the current time. The extension includes its dot.
   */
  public static String generateFilePath(String dir, String extension) {
    return FileUtils.joinPaths(dir, "Sound-" + System.currentTimeMillis() + extension);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.sp_edit_title);
    Intent intent = getIntent();
    Uri source = intent.getParcelableExtra(EXTRA_SOURCE);
    String outputDir = intent.getStringExtra(EXTRA_OUTPUT_DIR);
    int maxDurationMs = intent.getIntExtra(EXTRA_MAX_DURATION, Integer.MAX_VALUE / 1000) * 1000;

    final String outputPath;
    final int durationMs;
    final String title;
    try {
      // The picked item's display name, the path's last part when it has none.
      String name = FileUtils.getFileName(source.getPath());
      Cursor cursor = getContentResolver().query(source, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
      if (cursor != null) {
        if (cursor.moveToFirst() && cursor.getString(0) != null) {
          name = cursor.getString(0);
        }
        cursor.close();
      }
      title = getTitleFromFileName(name);
      String extension = FileUtils.getExtension(name);
      if (extension.isEmpty()) {
        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(source));
      }
      outputPath = generateFilePath(outputDir, extension == null || extension.isEmpty() ? ".m4a" : "." + extension);
      try {
        InputStream in = getContentResolver().openInputStream(source);
        try {
          FileUtils.copyStreamToPath(in, outputPath);
        } finally {
          in.close();
        }
        durationMs = SoundMetadata.readDuration(this, outputPath);
      } catch (Exception e) {
        FileUtils.deleteFile(outputPath);
        throw e;
      }
    } catch (Exception e) {
      Logger2.warn(TAG, "can't read sound " + source + ": " + e.getMessage());
      cancelWithError(source);
      return;
    }
    if (durationMs > maxDurationMs) {
      FileUtils.deleteFile(outputPath);
      cancelWithError(source);
      return;
    }

    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    TextView titleView = new TextView(this);
    titleView.setText(title + "  (" + TimeUtils.formatDuration(Locale.getDefault(), durationMs, TimeUtils.TimeFormat.MM_SS) + ")");
    content.addView(titleView);
    Button ok = new Button(this);
    ok.setText(android.R.string.ok);
    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_OK, new Intent().putExtra("aa", outputPath).putExtra("bb", durationMs).putExtra("cc", title));
        finish();
      }
    });
    content.addView(ok);
    setContentView(content);
  }

  private void cancelWithError(Uri source) {
    if (getIntent().getBooleanExtra(EXTRA_RETURN_ERRORS, false)) {
      setResult(RESULT_CANCELED, new Intent().putExtra("eoeo", true).putExtra("a", source == null ? null : source.getPath()));
    } else {
      setResult(RESULT_CANCELED);
    }
    finish();
  }
}
