/*
 * Lets the user choose one audio item from the device's media store and returns its content Uri.
 * The static start methods put the music-only flag in the intent. onCreate reads that flag,
 * queries the external audio table sorted by title, and fills uris and the list titles row by row
 * in the same order.
 */
package com.ixneren.common.android.soundpicker;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixneren.slideshow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the audio files on the device, by title. Picking one returns its content Uri as the result
 * data.
 */
public class SoundPickerActivity extends Activity {
  private static final String EXTRA_MUSIC_ONLY = "music_only";

  /**
   * Parallel to the adapter's titles: entry i is the Uri of list row i.
   */
  private final List<Uri> uris = new ArrayList<>();

  public static void startFromActivity(Activity activity, int requestCode, boolean musicOnly) {
    activity.startActivityForResult(createIntent(activity, musicOnly), requestCode);
  }

  public static void startFromFragment(Fragment fragment, int requestCode, boolean musicOnly) {
    fragment.startActivityForResult(createIntent(fragment.getActivity(), musicOnly), requestCode);
  }

  private static Intent createIntent(Activity activity, boolean musicOnly) {
    return new Intent(activity, SoundPickerActivity.class).putExtra(EXTRA_MUSIC_ONLY, musicOnly);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.sp_pick_title);

    List<String> titles = new ArrayList<>();
    // With the extra absent the flag reads false, so no filter is applied and every audio row is
    // listed.
    String selection = getIntent().getBooleanExtra(EXTRA_MUSIC_ONLY, false)
        ? MediaStore.Audio.Media.IS_MUSIC + " != 0" : null;
    // Column order in the projection is relied on below: index 0 is _ID and index 1 is TITLE.
    Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE}, selection, null,
        MediaStore.Audio.Media.TITLE);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
          titles.add(cursor.getString(1));
        }
      } finally {
        cursor.close();
      }
    }

    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position indexes uris directly, which holds because both lists were filled
        // in step from the same cursor.
        setResult(RESULT_OK, new Intent().setData(uris.get(position)));
        finish();
      }
    });
    setContentView(list);
  }
}
