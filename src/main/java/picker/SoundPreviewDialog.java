/*
 * Builds a dialog in code with a title, a select button and a cancel button. When a sound is
 * given, onStart loops its first sound file through a MediaPlayer and onStop releases it.
 * Selecting logs an event with pickerId; with a sound it runs onSelect at once, otherwise it
 * installs the item's content pack on a background thread and runs onSelect only if the install
 * reports success. The dialog is then dismissed, unless the activity is finishing.
 */
package picker;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.content.ContentPackRegistry;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.common.android.soundpicker.SoundPickerWidget;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.slideshow.R;

import java.io.File;
import java.util.List;

/**
 * Lets the user hear a sound before picking it. An installed sound plays while the dialog shows;
 * a catalog sound whose pack is not installed yet is installed when it is picked. Picking runs
 * onSelect and closes the dialog.
 */
public class SoundPreviewDialog extends Dialog {
  private static final String TAG = "SoundPreviewDialog";

  private final Activity activity;
  /**
   * Null means a catalog item is previewed instead; item is then read for the title and the pack
   * id.
   */
  private final Sound sound;
  private final ContentItem item;
  private final String pickerId;
  private final Runnable onSelect;
  /**
   * Set only between a successful start in onStart and stopPlayer, which nulls it so a second
   * release never runs.
   */
  private MediaPlayer player;

  public SoundPreviewDialog(Activity activity, Sound sound, ContentItem item, String pickerId, Runnable onSelect) {
    super(activity);
    this.activity = activity;
    this.sound = sound;
    this.item = item;
    this.pickerId = pickerId;
    this.onSelect = onSelect;

    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    // 16 dp in pixels: on a screen of density 2.0 the padding is 32 px, with the cast truncating
    // any fraction.
    int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
    content.setPadding(padding, padding, padding, padding);

    TextView title = new TextView(activity);
    title.setTextSize(18);
    // Falls back to the catalog item's description when no sound is given.
    title.setText(sound != null ? sound.getTitle() : item.getDescription());
    content.addView(title);

    final Button select = new Button(activity);
    select.setText(R.string.sp_select);
    select.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Disabling first keeps a second tap from starting another install or running onSelect
        // twice.
        select.setEnabled(false);
        select();
      }
    });
    content.addView(select);

    Button cancel = new Button(activity);
    cancel.setText(android.R.string.cancel);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    content.addView(cancel);
    setContentView(content);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A catalog item has no installed file to play, so no player is created.
    if (sound == null) {
      return;
    }
    try {
      // Only the first file is previewed; an empty list throws inside the try and is logged like
      // any other failure.
      List files = SoundPickerWidget.getSoundFiles(activity, sound.getId());
      player = new MediaPlayer();
      player.setDataSource(((File) files.get(0)).getPath());
      player.setLooping(true);
      // prepare is synchronous, so start can follow directly.
      player.prepare();
      player.start();
    } catch (Exception e) {
      Logger2.warn(TAG, "can't play preview of " + sound.getId() + ": " + e.getMessage());
      // Releases a player that was created but failed to prepare or start.
      stopPlayer();
    }
  }

  @Override
  protected void onStop() {
    // Releasing before super.onStop stops playback whenever the dialog stops showing, including on
    // dismiss.
    stopPlayer();
    super.onStop();
  }

  private void stopPlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void select() {
    AnalyticsHolder.getInstance().logEvent("soundPreviewSelect", pickerId);
    // An installed sound needs no download, so selection completes on the spot.
    if (sound != null) {
      onSelect.run();
      dismiss();
      return;
    }
    // The pack of a catalog sound is downloaded first, so that the sound can be loaded.
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... voids) {
        // Runs on a pool thread, since the pack is installed here before the sound can be loaded.
        return ContentPackRegistry.getInstance().getInstaller().install(activity, item.getContentPackId(), null);
      }

      @Override
      protected void onPostExecute(Boolean installed) {
        // The activity may have closed during the install; then no toast is shown and onSelect is
        // not run.
        if (AppInfo.isActivityFinishing(activity)) {
          return;
        }
        if (installed) {
          onSelect.run();
        } else {
          AppInfo.showToast(activity, Strings.sound_load_error);
        }
        // Dismissed after success and failure alike, so the disabled select button is not left on
        // a visible dialog.
        dismiss();
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
