/*
 * Lets the user pick an animated GIF sticker from a trending list or from paged search results in
 * a grid, and returns the chosen sticker id as the activity result. onCreate builds the views and,
 * after a short delay, loads trending. fetchGifs runs each request in the background and merges
 * the page into gifItems, which GifAdapter binds. Binding downloads missing previews into a disk
 * cache and asks for the next page near the end of the list. The flags loading, firstPageLoaded
 * and endReached, together with lastResult, decide whether another page may be fetched.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.content.ContentRepository;
import ids.GifPickerErrorIds;
import ids.Layouts;
import ids.ViewIds;
import app.util.FileUtils;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ImageTrack;
import com.ixneren.common.android.DownloadCallback;
import com.ixneren.common.android.DownloadTask;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.WindowInsetsHelper;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.content.catalog.ContentItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity enables picking a gif from trending or search results
 */
public class GifPickerActivity extends AppCompatActivity implements TextWatcher,
        TextView.OnEditorActionListener {
  final static String TAG = GifPickerActivity.class.getSimpleName();
  /**
   * The last successful page, kept so loadMoreGifs can reuse its result type and compute the next
   * offset from its pagination.
   */
  private GiphyStickers.StickerSearchResult lastResult = null;
  private RecyclerView recyclerView;
  private GifAdapter adapter;
  /**
   * The backing list for GifAdapter, changed only on the main thread: in onPostExecute,
   * addVirtualPackGifs, loadTrendingGifs and searchGifs.
   */
  private List<GiphyStickers.GiphySticker> gifItems = new ArrayList<>();
  private EditText searchField;
  private String searchQuery;
  private View progressView;
  private TextView statusText;
  private View clearButton;
  /**
   * Stores preview files under the names from getPreviewFileName; if it cannot be created, the
   * activity finishes in onCreate.
   */
  private ImageTrack diskCache;
  /**
   * True while a fetch task runs, so a second page request is not started on top of it.
   */
  private boolean loading = false;
  /**
   * Set once a page with offset 0 arrives; paging waits for it.
   */
  private boolean firstPageLoaded = false;
  /**
   * When true, loadMoreGifs stops; only searchGifs sets it back to false.
   */
  private boolean endReached;

  /**
   * Reads the id this activity put under "sticker_id_out" when it finished with RESULT_OK.
   */
  public static String getStickerIdFromResult(Intent data) {
    return data.getStringExtra("sticker_id_out");
  }

  private static String getPreviewFileName(String previewId) {
    // For id abc this gives preview_abc.gif. The adapter and addVirtualPackGifs use the same name,
    // so both find the same cache entry.
    return "preview_" + previewId + ".gif";
  }

  @Override
  public void afterTextChanged(Editable editable) {
    // The text is trimmed, so a field holding only spaces also hides the clear button.
    String text = getSearchText();

    int visibility = View.VISIBLE;
    if (text.length() == 0) {
      visibility = View.INVISIBLE;
    }
    clearButton.setVisibility(visibility);
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Edge-to-edge is enabled before super.onCreate, and window insets are then applied to the
    // toolbar.
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);

    setContentView(Layouts.gif_picker);
    WindowInsetsHelper.apply(this, findViewById(ViewIds.toolbar));

    progressView = findViewById(ViewIds.progress);
    clearButton = findViewById(ViewIds.search_clear);

    // The keyboard stays hidden when the screen opens; it appears only when the user taps the
    // field or the clear button.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        clearSearch();
        // After clearing, the keyboard is raised so a new query can be typed at once.
        showKeyboard(GifPickerActivity.this);
      }
    });

    searchField = (EditText) findViewById(ViewIds.search_field);
    // Empties the field before the text listeners are attached, so this first clear does not go
    // through afterTextChanged.
    clearSearch();
    searchField.setOnEditorActionListener(this);
    searchField.addTextChangedListener(this);

    statusText = (TextView) findViewById(ViewIds.status_text);

    recyclerView = (RecyclerView) findViewById(ViewIds.gif_list);
    recyclerView.setHasFixedSize(true);
    adapter = new GifAdapter();
    recyclerView.setAdapter(adapter);

    // The column count needs the measured width, which is known only after layout; the listener
    // removes itself, so the layout manager is set just once.
    recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int columnCount = calculateColumnCount();
        recyclerView.setLayoutManager(new GridLayoutManager(GifPickerActivity.this, columnCount));
      }
    });

    // If the cache cannot be created, finish() only schedules the close, so onCreate returns
    // right after it.
    try {
      diskCache = new ImageTrack(this, "gif_cache");
    } catch (IOException e) {
      Logger2.warn(TAG, "Can't init disk cache: " + e.getLocalizedMessage());
      ReporterHolder.getReporter().report(e);
      finish();
      return;
    }

    // Trending is loaded 100 ms later through a Handler on the main thread, not directly inside
    // onCreate.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        loadTrendingGifs();
      }
    }, 100);
  }

  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    // Accepts the search or done action, or a raw Enter key-down. Because && binds tighter than
    // ||, the key checks apply only to the third case.
    if (actionId == EditorInfo.IME_ACTION_SEARCH
        || actionId == EditorInfo.IME_ACTION_DONE
        || keyEvent != null
        && keyEvent.getAction() == KeyEvent.ACTION_DOWN
        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

      hideKeyboard(this);
      String text = getSearchText();
      searchGifs(text);

      return true;
    }

    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();

    hideKeyboard(this);
  }

  @Override
  protected void onStart() {
    AnalyticsHolder.getInstance().startTracking(this);
    super.onStart();
    // Cleared on every start, so a flag left set cannot block loadMoreGifs.
    loading = false;
  }

  @Override
  protected void onStop() {
    AnalyticsHolder.getInstance().stopTracking(this);
    if (diskCache != null) {
      // 24*60*60*1000/12 is 7,200,000 ms, or two hours; the cache is trimmed with that age on each
      // stop.
      diskCache.cleanup(24 * 60 * 60 * 1000 / 12);
    }
    hideKeyboard(this);
    super.onStop();
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
  }

  /**
   * Prepends to gifItems up to 24 stickers from the "gif_virtual_pack_id" animated-sticker pack
   * whose preview is already cached. Nothing is added if the pack is missing or empty.
   */
  private void addVirtualPackGifs() {
    List virtualPackItems = (List) ContentRepository.getInstance(this).getPackItemsByType(ContentItem.ContentItemType.ANIMATED_STICKER).get("gif_virtual_pack_id");
    if (virtualPackItems == null || virtualPackItems.isEmpty()) {
      return;
    }

    List packItems = new ArrayList<>();
    for (int i = 0; i < virtualPackItems.size() && packItems.size() < 24; i++) {
      // size-1-i walks the pack from its last item backwards; with 30 items, i=0 reads item 29.
      // The entries built here carry only an id.
      Sticker sticker = (Sticker) virtualPackItems.get(virtualPackItems.size() - 1 - i);
      String id = sticker.getId();
      String previewFileName = getPreviewFileName(id);

      // Items with no cached preview are skipped and do not count toward the 24.
      if (diskCache.exists(previewFileName)) {
        GiphyStickers.GiphySticker gs = new GiphyStickers.GiphySticker();
        gs.id = id;
        packItems.add(gs);
      }
    }

    // Inserted at index 0, so they come before the fetched stickers.
    gifItems.addAll(0, packItems);
  }

  private int calculateColumnCount() {
    int parentWidth = findViewById(android.R.id.content).getWidth();
    int desiredItemWidth = (int) DensityUtils.dpToPx(this, 160);
    // For a 1080 px width where 160 dp is 420 px, this gives 2.57, truncated to 2; a width under
    // one item gives 0, raised to 1 below.
    int columns = (int) ((float) parentWidth / (float) desiredItemWidth);

    return Math.max(columns, 1);
  }

  private void clearSearch() {
    searchQuery = "";
    searchField.setText(searchQuery);
    // The field is now empty, so the button is hidden, matching afterTextChanged.
    clearButton.setVisibility(View.INVISIBLE);
  }

  /**
   * Builds the sticker off the main thread and finishes the activity on either outcome.
   */
  private void createStickerFromGif(String gifPath, String stickerToken) {
    new AsyncTask<String, Void, Boolean>() {
      private String stickerId;

      @Override
      protected Boolean doInBackground(String... params) {
        String gifPath = params[0];
        stickerId = params[1];

        GiphyStickers.GifStickerStatus status = GiphyStickers.createGifSticker(GifPickerActivity.this, stickerId, gifPath);
        // An existing sticker with the same id counts as success, like SUCCESS.
        if (status != GiphyStickers.GifStickerStatus.SUCCESS && status != GiphyStickers.GifStickerStatus.STICKER_ALREADY_EXISTS_ERROR) {
          return false;
        }

        return true;
      }

      @Override
      protected void onPostExecute(Boolean isTransparent) {
        // isTransparent holds the Boolean from doInBackground. On failure no result is set, so the
        // caller gets the default RESULT_CANCELED.
        if (isTransparent) {
          AnalyticsHolder.getInstance().logEvent("selectedGifSticker", "new");

          Intent data = new Intent();
          data.putExtra("sticker_id_out", stickerId);
          setResult(RESULT_OK, data);
        } else {
          IOException e = new IOException("Failed to create animated sticker from gif: " + stickerId);
          Logger2.error(TAG, "Gif validation error for: ", e);
          ReporterHolder.getReporter().report(e);
          Toast.makeText(GifPickerActivity.this, GifPickerErrorIds.ERROR_STICKER_GENERATION_FAILED, Toast.LENGTH_SHORT).show();
        }

        finish();
      }
    }.execute(gifPath, stickerToken);

  }

  private String getSearchText() {
    return searchField.getText().toString().trim();
  }

  private void hideKeyboard(Context context) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
  }

  private void loadMoreGifs() {
    // Paging needs no running fetch, no reached end, a loaded first page, and at most 200 items,
    // so the list stops growing after about 200 plus one page.
    if (loading || endReached || !firstPageLoaded || gifItems.size() > 200)
      return;

    GiphyStickers.StickerResultType type = lastResult.type;
    GiphyStickers.StickerPagination pagination = lastResult.pagination;
    // A page at offset 24 with count 24 gives 48; Math.max keeps a negative sum at 0.
    int offset = Math.max(0, pagination.offset + pagination.count);
    fetchGifs(offset, type);
  }

  private void onGifSelected(int index) {
    showProgress();
    final String gifId = gifItems.get(index).id;

    // If a sticker file with this id plus ".png" already exists, it is returned at once with no
    // download.
    final String path = AppStoragePaths.getAnimatedStickerFile(this, AssetUri.fromExternal(gifId)) + ".png";
    if (FileUtils.pathExists(path)) {
      AnalyticsHolder.getInstance().logEvent("selectedGifSticker", "reused");
      Intent data = new Intent();
      data.putExtra("sticker_id_out", gifId);
      setResult(RESULT_OK, data);
      finish();
      return;
    }

    // The full sticker comes from fixedHeightUrl, while grid previews use fixedWidthUrl.
    String gifUrl = gifItems.get(index).fixedHeightUrl;

    final String gifPath = AppStoragePaths.createTempPath(this);
    // Downloads to a fresh temp path; onDownloaded ignores its argument and passes gifPath and
    // gifId on to createStickerFromGif.
    AppInfo.runInBackground(new DownloadTask(gifUrl, gifPath, null, false, new DownloadCallback() {

      @Override
      public void onProgress(int progress) {

      }

      @Override
      public void onSuccess(Object result) {
        onDownloaded((String) result);
      }

      public void onDownloaded(String path) {
        createStickerFromGif(gifPath, gifId);
      }

      @Override
      public void onError(final Throwable th) {
        Logger2.error(TAG, "Failed to download gif.", th);
        // The download runs through AppInfo.runInBackground, so the UI work is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideProgress();
            Toast.makeText(GifPickerActivity.this, GifPickerErrorIds.ERROR_STICKER_GENERATION_FAILED, Toast.LENGTH_SHORT).show();
            finish();
          }
        });
      }

      @Override
      public void onRetry(int retry) {

      }
    }));
  }

  private void fetchGifs(final int offset, final GiphyStickers.StickerResultType type) {
    // Set before the task starts, so the repeated binds near the list end do not launch a second
    // fetch.
    loading = true;

    new AsyncTask<Void, Void, Boolean>() {
      private GiphyStickers.StickerSearchResult result;

      @Override
      protected Boolean doInBackground(final Void... arg0) {
        if (type == GiphyStickers.StickerResultType.SEARCH) {
          // The result is kept in this task and copied to lastResult in onPostExecute.
          result = GiphyStickers.searchStickers(GifPickerActivity.this, searchQuery, offset, 24);
        } else {
          // Trending ignores offset and always requests 24 items.
          result = GiphyStickers.getTrendingStickers(GifPickerActivity.this, 24);
        }
        if (result == null) {
          Logger2.warn(TAG, "Failed to get search gif result.");
          return false;
        }

        return true;
      }

      @Override
      protected void onPostExecute(Boolean ok) {
        // loading is cleared whether or not the request succeeded.
        hideProgress();
        loading = false;
        if (ok) {
          lastResult = result;
          GiphyStickers.StickerPagination pagination = lastResult.pagination;
          // A page at offset 0 replaces the list; later pages append to it.
          if (pagination.offset == 0) {
            gifItems.clear();
            firstPageLoaded = true;
          }

          gifItems.addAll(lastResult.stickers);

          if (type == GiphyStickers.StickerResultType.TRENDING) {
            // For each trending page, virtual pack items are added after the fetched stickers are
            // in.
            addVirtualPackGifs();
          }

          adapter.notifyDataSetChanged();

          // With totalCount 40, offset 24 and count 24, the sum 48 is at least 40, so paging ends.
          if (pagination.totalCount <= pagination.count + pagination.offset) {
            endReached = true;
          }
        } else {
          // The error text is shown only when the grid is empty. Setting endReached after a
          // failure stops paging until a new search resets it.
          if (gifItems.size() == 0) {
            statusText.setText(GifPickerErrorIds.ERROR_COULD_NOT_LOAD_GIFS);
          }
          endReached = true;
        }
      }
    }.execute();
  }

  private void hideProgress() {
    // Posted with runOnUiThread, so both progress helpers can be called from any thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressView.setVisibility(View.GONE);
      }
    });
  }

  private void showKeyboard(Context context) {
    final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Asked twice, the second time 100 ms later on the field's message queue.
    imm.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
    searchField.postDelayed(new Runnable() {
      @Override
      public void run() {
        imm.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
      }
    }, 100);
  }

  private void showProgress() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressView.setVisibility(View.VISIBLE);
      }
    });
  }

  private void loadTrendingGifs() {
    showProgress();
    gifItems.clear();
    String localizedTrendingTitle = getString(GifPickerErrorIds.ERROR_TRENDING)
        + " / "
        + getString(GifPickerErrorIds.POWERED_BY_GIPHY);
    statusText.setText(localizedTrendingTitle);
    // Set before the fetch, so the trending list never pages; fetchGifs only ever sets endReached
    // to true.
    endReached = true;
    fetchGifs(0, GiphyStickers.StickerResultType.TRENDING);
  }

  private void searchGifs(String text) {
    // Blank queries are ignored; otherwise the grid and status text are cleared before the new
    // fetch starts.
    if (text.trim().length() > 0) {
      showProgress();
      gifItems.clear();
      adapter.notifyDataSetChanged();
      statusText.setText("");

      searchQuery = text;
      // Allows loadMoreGifs to page through this query's results.
      endReached = false;

      fetchGifs(0, GiphyStickers.StickerResultType.SEARCH);
    }
  }

  class GifAdapter extends RecyclerView.Adapter {
    @Override
    public int getItemCount() {
      return gifItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      GifViewHolder gifViewHolder = (GifViewHolder) holder;
      String previewFileName = getPreviewFileName(gifItems.get(position).id);
      String path = diskCache.getPath(previewFileName);
      File previewFile = new File(path);
      if (previewFile.exists()) {
        // A preview older than two hours (7,200,000 ms) is deleted here, so the check below finds
        // it missing and downloads it again.
        if (previewFile.lastModified() + 24 * 60 * 60 * 1000 / 12 < System.currentTimeMillis()) {
          diskCache.delete(previewFileName);
        }
      }

      if (previewFile.exists()) {
        gifViewHolder.showGif(path);
        // The cached file is shown directly, and boundUrl is cleared so a pending callback from an
        // earlier binding of this holder is ignored.
        gifViewHolder.boundUrl = null;
      } else {
        // Shows no image until the download finishes.
        gifViewHolder.showGif(null);
        String gifUrl = gifItems.get(position).fixedWidthUrl;
        DownloadTask task = new DownloadTask(gifUrl, path, null, true,
            new GifDownloadCallback(this, path, gifViewHolder));
        // GifDownloadCallback acts only while boundUrl still equals this path, so a recycled
        // holder never shows another item's preview.
        gifViewHolder.boundUrl = path;
        AppInfo.runInBackground(task);
      }

      // Binding either of the last two positions asks for the next page; loadMoreGifs decides
      // whether one is fetched.
      if (position >= gifItems.size() - 2)
        loadMoreGifs();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      View v = GifPickerActivity.this.getLayoutInflater().inflate(Layouts.gif_item, viewGroup, false);
      final GifViewHolder holder = new GifViewHolder(v);
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          int index = holder.getAdapterPosition();
          // While an adapter update is pending, the position is NO_POSITION and the click is
          // ignored.
          if (index == RecyclerView.NO_POSITION) {
            return;
          }
          onGifSelected(index);
        }
      });
      return holder;
    }
  }

  static class GifViewHolder extends RecyclerView.ViewHolder {
    GifImageView imageView;
    /**
     * The path of the preview download this holder waits for, or null when none is pending.
     */
    String boundUrl;

    private GifViewHolder(View itemView) {
      super(itemView);
      imageView = (GifImageView) itemView.findViewById(ViewIds.gif_image);
    }

    void showGif(String gifPath) {
      imageView.setSource(gifPath);
    }
  }

}
