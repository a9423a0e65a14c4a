/*
 * Reopens a saved document when the activity is recreated, or copies the intent's image into a
 * fresh document folder, then seeds UndoManager with an image step. Tool buttons create
 * EditorPlugin instances by reflection, caching one per class, and allow only one to run at a time
 * inside an undo session. Tools reach the image, its on-screen centre and scale, the frame and the
 * chrome through PluginServices. EditorView draws these and sends touches either to the tool or to
 * pan and zoom. Save composes the frame around the image, writes the document with backups, copies
 * the JPEG to the intent URI and finishes.
 */
package com.ixneren.photosuite.editor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.content.ContentRepository;
import app.util.BitmapCallback;
import app.util.FileUtils;
import app.util.RandomStringGenerator;
import bitmapcache.SwapBitmapCache;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.media.model.Frame;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photosuite.editor.model.Document;
import com.ixneren.photosuite.editor.model.DocumentSerializer;
import com.ixneren.photosuite.editor.plugin.EditorPlugin;
import com.ixneren.photosuite.editor.plugin.PluginClone;
import com.ixneren.photosuite.editor.plugin.PluginCrop;
import com.ixneren.photosuite.editor.plugin.PluginDiet;
import com.ixneren.photosuite.editor.plugin.PluginDraw;
import com.ixneren.photosuite.editor.plugin.PluginFilter;
import com.ixneren.photosuite.editor.plugin.PluginFocus;
import com.ixneren.photosuite.editor.plugin.PluginFrame;
import com.ixneren.photosuite.editor.plugin.PluginMakeup;
import com.ixneren.photosuite.editor.plugin.PluginMix;
import com.ixneren.photosuite.editor.plugin.PluginRedEye;
import com.ixneren.photosuite.editor.plugin.PluginReshape;
import com.ixneren.photosuite.editor.plugin.PluginRotate;
import com.ixneren.photosuite.editor.plugin.PluginSmooth;
import com.ixneren.photosuite.editor.plugin.PluginSticker;
import com.ixneren.photosuite.editor.plugin.PluginText;
import com.ixneren.photosuite.editor.plugin.PluginWhiten;
import com.ixneren.slideshow.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The photo editor. It opens the image of an EDIT intent (or the document it was editing before
 * it was recreated), shows it, runs the tools on it with undo and redo, and on save writes the
 * edited image into the document folder and back to the intent's URI.
 */
public class EditorActivity extends FragmentActivity implements PluginServices {
  /**
   * Log tag for document read and write errors.
   */
  private static final String TAG = "EditorActivity";
  /**
   * Bundle key under which onSaveInstanceState stores the document id for the recreated activity.
   */
  private static final String STATE_DOC_ID = "docId";
  /**
   * Every activity started through PluginServices uses this request code, and onActivityResult
   * forwards only this code to the running tool.
   */
  private static final int REQUEST_PLUGIN = 1;
  /**
   * A frame id that setFrameId treats the same as null.
   */
  private static final String NO_FRAME = "no_frame";

  /**
   * The tools in the order of the editor_tools names.
   */
  private static final Class<?>[] TOOLS = {PluginCrop.class, PluginRotate.class, PluginDiet.class,
      PluginFilter.class, PluginFocus.class, PluginFrame.class, PluginDraw.class, PluginMakeup.class,
      PluginMix.class, PluginRedEye.class, PluginReshape.class, PluginSmooth.class,
      PluginSticker.class, PluginText.class, PluginWhiten.class, PluginClone.class};

  /**
   * Shared by the bitmap cache and the undo manager, so their background tasks run one at a time
   * in submission order. It is shut down in onDestroy.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private SwapBitmapCache bitmapCache;
  private UndoManager undoManager;
  private String docId;
  private Document document;
  /**
   * The intent's image, and the target that save writes back to. It may be null, in which case
   * only the document is written.
   */
  private Uri sourceUri;

  private Bitmap imageBitmap;
  /**
   * The image's placement: its centre in view pixels and the number of screen pixels per bitmap
   * pixel. Every mapping and on-screen drawing derives from these three values.
   */
  private float imageCenterX;
  private float imageCenterY;
  private float imageScale;
  /**
   * Scratch matrix rebuilt on each mapping request; callers receive a copy.
   */
  private final Matrix imageMatrix = new Matrix();
  /**
   * The placement animation in progress, or null when none is running.
   */
  private ValueAnimator animator;

  private EditorView editorView;
  private FrameLayout editorArea;
  private FrameLayout secondaryToolbar;
  private FrameLayout toolbarContainer;
  private View toolsScroll;
  private View overlayButtons;
  private View beforeButton;
  private View undoButton;
  private View redoButton;
  private View cancelButton;
  private View applyButton;
  private View saveButton;
  private View helpButton;
  private TextView tipView;
  private FrameLayout helpContainer;
  private View progressView;
  private PopupWindow popup;

  private final Map<Class<?>, EditorPlugin> plugins = new HashMap<Class<?>, EditorPlugin>();
  private final Map<EditorPlugin, View> toolbars = new HashMap<EditorPlugin, View>();
  /**
   * The running tool, or null. Many paths branch on it: drawing, touch routing, back handling and
   * undo.
   */
  private EditorPlugin plugin;
  /**
   * The placement when the tool started, restored on exit unless the tool changed the image's
   * size.
   */
  private float startCenterX;
  private float startCenterY;
  private float startScale;
  /**
   * Set by setImageBitmap when a new bitmap has a different size, which also refits the image.
   */
  private boolean imageResized;

  private Frame frame;
  private Bitmap frameBitmap;
  private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Rect frameSrc = new Rect();
  private final Rect frameDst = new Rect();
  /**
   * Hidden by tools that ask for it on start, and shown again when any tool finishes.
   */
  private boolean frameVisible = true;
  private Path selectionPath;
  /**
   * A radius in bitmap pixels; the circle on screen is drawn at brushSize * imageScale.
   */
  private int brushSize = 20;
  private boolean showBrushSize;
  private boolean colorPickerOpen;
  private boolean showingBefore;
  /**
   * The magnifier's circle radius and the finger position in view pixels. The position follows the
   * finger while the preview is open.
   */
  private int previewSize;
  private float previewX;
  private float previewY;
  private boolean previewOpen;
  /**
   * The current tool's help pages and videos. The help button is shown only while either is
   * non-null.
   */
  private int[] helpLayouts;
  private String[] helpVideos;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.editor_activity);
    editorArea = findViewById(R.id.editor_area);
    editorView = new EditorView(this);
    editorArea.addView(editorView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    secondaryToolbar = findViewById(R.id.editor_secondary_toolbar);
    toolbarContainer = findViewById(R.id.editor_toolbar_container);
    toolsScroll = findViewById(R.id.editor_tools_scroll);
    overlayButtons = findViewById(R.id.editor_overlay_buttons);
    tipView = findViewById(R.id.editor_tip);
    helpContainer = findViewById(R.id.editor_help_container);
    progressView = findViewById(R.id.editor_progress);
    cancelButton = findViewById(R.id.editor_cancel_button);
    applyButton = findViewById(R.id.editor_apply_button);
    saveButton = findViewById(R.id.editor_save_button);
    helpButton = findViewById(R.id.editor_help_button);
    beforeButton = findViewById(R.id.editor_before_button);
    undoButton = findViewById(R.id.editor_undo_button);
    redoButton = findViewById(R.id.editor_redo_button);

    // A reopened document still keeps the intent URI, so save writes back to the same target.
    sourceUri = getIntent().getData();
    String savedDocId = savedInstanceState != null ? savedInstanceState.getString(STATE_DOC_ID) : null;
    // The saved document is reopened only if its file exists and both it and its image load.
    // Otherwise the intent's image is copied into a new document.
    boolean reopened = savedDocId != null && DocumentStorage.hasDocumentFile(this, savedDocId)
        && openDocument(savedDocId);
    if (!reopened && !(sourceUri != null && createDocument(sourceUri))) {
      // With neither a document nor an image, the activity cannot run: the fields below would stay
      // null, so it finishes before touching them.
      Toast.makeText(this, R.string.error_generic2, Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    // The frame bitmap is reloaded from the stored id. If no frame matches, the document's frame
    // id becomes null.
    setFrameId(document.getFrameId());

    // Undo bitmaps are kept in the document's own undo directory and share the single-thread
    // executor.
    bitmapCache = new SwapBitmapCache(0.25, DocumentStorage.getUndoBitmapsDir(this, docId), executor);
    undoManager = new UndoManager(bitmapCache, executor, new bitmapcache.AbstractBitmapCache.SampleSizeProvider() {
      @Override
      public int sampleSize(String path) {
        return SampleSizeCalculator.calculateSampleSize(EditorActivity.this, path);
      }
    });
    // The first undo step holds the opened image and frame. Its flag is !reopened, which is true
    // only for a document just created from the intent.
    undoManager.saveState(undoManager.createPluginImageUndoState(getFrameId(), imageBitmap, !reopened));

    createToolButtons();
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishPlugin(false);
      }
    });
    applyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishPlugin(true);
      }
    });
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        save();
      }
    });
    helpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showHelp();
      }
    });
    undoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (undoManager.canUndo()) {
          restore(undoManager.undo());
        }
      }
    });
    redoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (undoManager.canRedo()) {
          restore(undoManager.redo());
        }
      }
    });
    // The before image shows only while the button is held: DOWN and MOVE set the flag, while UP
    // and CANCEL clear it. Returning true keeps the whole gesture on this button.
    beforeButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        showingBefore = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        editorView.invalidate();
        return true;
      }
    });
    // No tool is running yet, so this shows save and hides cancel and apply.
    updateButtons();
  }

  private void createToolButtons() {
    LinearLayout tools = findViewById(R.id.editor_tools);
    // The names are read by the same index as TOOLS, so the array needs at least TOOLS.length
    // entries or the loop throws.
    String[] names = getResources().getStringArray(R.array.editor_tools);
    for (int i = 0; i < TOOLS.length; i++) {
      // A final copy for the listener, so each button starts its own tool class.
      final Class<?> toolClass = TOOLS[i];
      Button button = new Button(this);
      button.setText(names[i]);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startPlugin(toolClass);
        }
      });
      tools.addView(button);
    }
  }

  // Documents

  private boolean openDocument(String id) {
    // A missing document or an image that cannot be decoded returns false without setting any
    // field, so onCreate can fall back to the intent's image.
    Document doc = DocumentStorage.loadDocument(this, id);
    Bitmap bitmap = doc != null ? decodeImage(doc.getEditedImagePath()) : null;
    if (bitmap == null) {
      return false;
    }
    docId = id;
    document = doc;
    imageBitmap = bitmap;
    return true;
  }

  /**
   * Copies the image into a new document folder, so that the edit never works on the caller's
   * file.
   */
  private boolean createDocument(Uri uri) {
    // An 8-character alphanumeric id names the new document folder.
    String id = RandomStringGenerator.randomString(RandomStringGenerator.Alphabet.ALPHANUMERIC, 8);
    String docDir = DocumentStorage.getOrCreateDocDir(this, id);
    if (docDir == null) {
      return false;
    }
    // The caller's image is copied byte for byte before decoding, so the document keeps the
    // untouched original next to edited.jpg.
    String originalPath = docDir + "/original";
    try {
      InputStream in = getContentResolver().openInputStream(uri);
      try {
        FileUtils.copyStreamToPath(in, originalPath);
      } finally {
        in.close();
      }
    } catch (IOException | SecurityException e) {
      Logger2.logError(TAG, "Could not read " + uri, e);
      return false;
    }
    Bitmap bitmap = decodeImage(originalPath);
    if (bitmap == null) {
      return false;
    }
    docId = id;
    imageBitmap = bitmap;
    document = new Document(docDir + "/edited.jpg");
    // The document is written at once, so a recreation before the first save can reopen it.
    return writeDocument(imageBitmap);
  }

  /**
   * Decodes a mutable ARGB_8888 copy, turned upright by its EXIF orientation.
   */
  private Bitmap decodeImage(String path) {
    // The sample size is chosen from the file, so large photos are decoded smaller.
    Bitmap decoded = BitmapUtils.decodeFile(path, SampleSizeCalculator.calculateSampleSize(this, path), 2);
    if (decoded == null) {
      return null;
    }
    int rotation = BitmapUtils.getExifRotation(path);
    if (rotation != 0) {
      Matrix m = new Matrix();
      m.postRotate(rotation);
      // The rotated copy uses filtering; for 0 degrees no copy is made.
      decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
    }
    // A mutable ARGB_8888 copy is made in every case, so tools can draw into the result.
    return decoded.copy(Bitmap.Config.ARGB_8888, true);
  }

  /**
   * Writes the image and "def2", each after keeping the last good one as its ".1" backup, and
   * the thumbnail.
   */
  private boolean writeDocument(Bitmap result) {
    String imagePath = document.getEditedImagePath();
    String docPath = DocumentStorage.getDocumentFilePath(this, docId);
    try {
      // Backups are made only when both files already exist, so the first write creates none.
      // Later writes keep the previous pair as .1 before overwriting.
      if (FileUtils.exists(imagePath) && FileUtils.exists(docPath)) {
        FileUtils.copyFileByPath(imagePath, imagePath + ".1");
        FileUtils.copyFileByPath(docPath, docPath + ".1");
      }
      // The image is written before the serialized document. If either write throws, false is
      // returned and no thumbnail is saved.
      JpegWriter.saveJpeg(imagePath, result);
      FileUtils.writeStringToFile(docPath, DocumentSerializer.serialize(document));
    } catch (Exception e) {
      Logger2.logError(TAG, "Could not save document " + docId, e);
      ReporterHolder.getReporter().logException(e);
      return false;
    }
    DocumentStorage.saveThumbnail(this, docId, result);
    return true;
  }

  /**
   * Saves the edited image, with its frame, into the document and over the intent's image.
   */
  private void save() {
    // Without a frame this is imageBitmap itself; with one it is a new, larger bitmap.
    Bitmap result = renderResult();
    if (!writeDocument(result)) {
      Toast.makeText(this, R.string.error_generic2, Toast.LENGTH_LONG).show();
      return;
    }
    // Mix files are cleaned up only after the document was written successfully.
    DocumentStorage.cleanupMixFiles(this, docId);
    Intent data = new Intent();
    if (sourceUri != null) {
      try {
        // The JPEG that writeDocument just wrote, copied rather than encoded again.
        InputStream in = new FileInputStream(document.getEditedImagePath());
        try {
          OutputStream out = getContentResolver().openOutputStream(sourceUri);
          try {
            FileUtils.copyStream(in, out);
          } finally {
            out.close();
          }
        } finally {
          in.close();
        }
        // The URI is put on the result only when the copy succeeded. A failed copy still returns
        // RESULT_OK, but with no data.
        data.setData(sourceUri);
      } catch (IOException | SecurityException e) {
        Logger2.logError(TAG, "Could not write " + sourceUri, e);
      }
    }
    setResult(RESULT_OK, data);
    finish();
  }

  /**
   * The image with its frame drawn around it at full size.
   */
  private Bitmap renderResult() {
    if (frame == null || frameBitmap == null) {
      return imageBitmap;
    }
    // The frame is laid out at scale 1 around the image's own centre, so grids[1] is in bitmap
    // pixels. grids[0] holds the matching grid in the frame bitmap.
    int[][][] grids = FacePositionCalculator.computePositions(frame, frameBitmap,
        imageBitmap.getWidth() / 2f, imageBitmap.getHeight() / 2f, imageBitmap, 1);
    int left = grids[1][0][0];
    int top = grids[1][0][1];
    // The output spans grid point 0 to grid point 3 of grids[1]. For corners (-50, -80) and (1050,
    // 1080), the result is 1100x1160 and the image lands at (50, 80).
    Bitmap result = Bitmap.createBitmap(grids[1][3][0] - left, grids[1][3][1] - top, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    // White shows where neither the image nor the frame covers the canvas.
    canvas.drawColor(Color.WHITE);
    canvas.translate(-left, -top);
    canvas.drawBitmap(imageBitmap, 0, 0, null);
    drawFrame(canvas, grids);
    return result;
  }

  private void drawFrame(Canvas canvas, int[][][] grids) {
    // Four grid lines per axis give 3x3 cells. Each cell of the frame bitmap is stretched into the
    // matching output cell, so corners keep their size while edges stretch.
    for (int y = 0; y < 3; y++) {
      for (int x = 0; x < 3; x++) {
        frameSrc.set(grids[0][x][0], grids[0][y][1], grids[0][x + 1][0], grids[0][y + 1][1]);
        frameDst.set(grids[1][x][0], grids[1][y][1], grids[1][x + 1][0], grids[1][y + 1][1]);
        canvas.drawBitmap(frameBitmap, frameSrc, frameDst, framePaint);
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // docId is null when no document could be created; in that case nothing is saved.
    if (docId != null) {
      // The current image is written to the document, so the recreated activity reopens it through
      // STATE_DOC_ID.
      writeDocument(imageBitmap);
      outState.putString(STATE_DOC_ID, docId);
    }
  }

  // Tools

  private void startPlugin(Class<?> toolClass) {
    // Only one tool runs at a time; tool clicks during a session are ignored.
    if (plugin != null) {
      return;
    }
    EditorPlugin p = plugins.get(toolClass);
    if (p == null) {
      try {
        // Needs a no-argument constructor. A reflection failure is a programming error and is
        // rethrown unchecked.
        p = (EditorPlugin) toolClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
      // Attach, create and toolbar creation happen once per class. Later starts reuse the cached
      // instance and toolbar.
      p.attach(this, this);
      p.onCreate();
      toolbars.put(p, p.createToolbar());
      plugins.put(toolClass, p);
    }
    plugin = p;
    startCenterX = imageCenterX;
    startCenterY = imageCenterY;
    startScale = imageScale;
    imageResized = false;
    View toolbar = toolbars.get(p);
    // A view can have only one parent, so the toolbar is detached from wherever it was before
    // being added here.
    if (toolbar.getParent() != null) {
      ((ViewGroup) toolbar.getParent()).removeView(toolbar);
    }
    toolbarContainer.addView(toolbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        getResources().getDimensionPixelSize(R.dimen.editor_toolbar_height)));
    // The tool list stays hidden until finishPlugin shows it again.
    toolsScroll.setVisibility(View.GONE);
    if (p.isHideFrameOnStart()) {
      frameVisible = false;
    }
    AnalyticsHolder.getInstance().logEvent("editorTool", toolClass.getSimpleName());
    p.onStart();
    // The tool's steps start after onStart, which may look at the document's current step, and
    // only if the tool did not end itself there.
    if (plugin == p) {
      undoManager.startPluginSession();
    }
    // Switches to cancel and apply, and shows before, help and undo state for the tool.
    updateButtons();
    editorView.invalidate();
  }

  @Override
  public void finishPlugin(boolean apply) {
    // A local copy is used because plugin is cleared partway through while p is still needed.
    EditorPlugin p = plugin;
    if (p == null) {
      return;
    }
    // Only an applied tool with changes writes a document step; cancel or no changes closes the
    // session with null.
    if (apply && p.hasChanges()) {
      p.applyChanges();
      undoManager.endPluginSession(p.getAppliedUndoState());
    } else {
      undoManager.endPluginSession(null);
    }
    p.onStop();
    plugin = null;
    // The start placement is restored only if the image kept its size; after a resize, the refit
    // placement from fitImage stays.
    if (p.shouldRestoreImagePositionOnExit() && !imageResized) {
      animateImageTo(startCenterX, startCenterY, startScale, null);
    }
    // Every piece of chrome and state a tool may have set is reset, so the next tool starts clean.
    hideSecondaryToolbar();
    closeDrawingPreview();
    closePopup();
    hideHelp();
    helpLayouts = null;
    helpVideos = null;
    selectionPath = null;
    colorPickerOpen = false;
    showBrushSize = false;
    frameVisible = true;
    setTip(null);
    hideProgress();
    moveOverlayButtonsAbove(0);
    showOverlayButtons();
    toolbarContainer.removeAllViews();
    toolsScroll.setVisibility(View.VISIBLE);
    updateButtons();
    editorView.invalidate();
  }

  /**
   * Undo and redo: a tool's own step while a tool runs, otherwise a document step.
   */
  private void restore(UndoState state) {
    // A running tool handles its own steps; without one, only image steps are restored.
    if (plugin != null) {
      plugin.onRestoreUndoState(state);
    } else if (state instanceof UndoManager.PluginImageUndoState) {
      final UndoManager.PluginImageUndoState imageState = (UndoManager.PluginImageUndoState) state;
      // The bitmap loads asynchronously. Buttons are updated below before it arrives, and the
      // image changes only if it loads.
      undoManager.loadBitmap(imageState.getBitmapId(), new BitmapCallback<Bitmap>() {
        @Override
        public void onResult(Bitmap bitmap) {
          if (bitmap != null) {
            // A mutable copy is taken so that tools can draw into it without changing the cached
            // bitmap.
            setImageBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
            setFrameId(imageState.getFrameId());
          }
        }
      });
    }
    updateButtons();
  }

  private void updateButtons() {
    // Cancel and apply show only during a tool, and save only outside one.
    boolean running = plugin != null;
    cancelButton.setVisibility(running ? View.VISIBLE : View.GONE);
    applyButton.setVisibility(running ? View.VISIBLE : View.GONE);
    saveButton.setVisibility(running ? View.GONE : View.VISIBLE);
    // Nothing to save while the image is the one that was opened.
    UndoState current = undoManager.getCurrentState();
    saveButton.setEnabled(!(current instanceof UndoManager.PluginImageUndoState
        && ((UndoManager.PluginImageUndoState) current).isOriginal()));
    // Help shows whenever the running tool registered help pages or videos.
    helpButton.setVisibility(helpLayouts != null || helpVideos != null ? View.VISIBLE : View.GONE);
    // The running check comes first, so the tool is asked only when it exists.
    beforeButton.setVisibility(running && plugin.showBeforeImageButton() ? View.VISIBLE : View.GONE);
    undoButton.setEnabled(undoManager.canUndo());
    redoButton.setEnabled(undoManager.canRedo());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results for other request codes, or arriving after the tool ended, are dropped.
    if (requestCode == REQUEST_PLUGIN && plugin != null) {
      plugin.onActivityResult(resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    if (plugin != null) {
      // The tool may consume back, for example to close its own panel; otherwise back cancels the
      // tool.
      if (!plugin.handleBackPress()) {
        finishPlugin(false);
      }
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // A running tool is stopped without ending its undo session.
    if (plugin != null) {
      plugin.onStop();
      plugin = null;
    }
    for (EditorPlugin p : plugins.values()) {
      p.onDestroy();
      p.detach();
    }
    // Cached undo bitmaps are deleted only when the activity is finishing; a recreation keeps
    // them.
    if (bitmapCache != null && isFinishing()) {
      bitmapCache.clearAll(executor);
    }
    executor.shutdown();
    super.onDestroy();
  }

  // PluginServices: the image and its placement

  @Override
  public Bitmap getImageBitmap() {
    return imageBitmap;
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
    // The size is compared before the replacement. A new size refits the image and marks it
    // resized, so finishPlugin keeps the refit placement.
    boolean resized = bitmap.getWidth() != imageBitmap.getWidth() || bitmap.getHeight() != imageBitmap.getHeight();
    imageBitmap = bitmap;
    if (resized) {
      imageResized = true;
      fitImage();
    }
    editorView.invalidate();
  }

  private void fitImage() {
    // Before layout the view has width 0, so fitting waits for onSizeChanged.
    if (editorView.getWidth() == 0) {
      return;
    }
    float margin = DensityUtils.dpToPx(this, 12);
    imageCenterX = editorView.getWidth() / 2f;
    imageCenterY = editorView.getHeight() / 2f;
    // The image fits inside a 12 dp margin. For a 1080x1600 view, a 36 px margin and a 2000x1500
    // bitmap, this is min(1008/2000, 1528/1500) = 0.504.
    imageScale = Math.min((editorView.getWidth() - 2 * margin) / imageBitmap.getWidth(),
        (editorView.getHeight() - 2 * margin) / imageBitmap.getHeight());
  }

  @Override
  public float getImageScale() {
    return imageScale;
  }

  @Override
  public float getImageScreenCenterX() {
    return imageCenterX;
  }

  @Override
  public float getImageScreenCenterY() {
    return imageCenterY;
  }

  @Override
  public void animateImageTo(final float cx, final float cy, final float scale,
      final AnimatedItemState.OnAnimationEndListener listener) {
    // A running animation is cancelled first. Its end listener sees the cancel flag and skips its
    // callback, so only the newest listener fires.
    if (animator != null) {
      animator.cancel();
    }
    // The start values are captured now, so the animation runs from wherever the image is,
    // including mid-animation.
    final float fromX = imageCenterX;
    final float fromY = imageCenterY;
    final float fromScale = imageScale;
    animator = ValueAnimator.ofFloat(0, 1);
    animator.setDuration(200);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float t = (Float) animation.getAnimatedValue();
        imageCenterX = fromX + (cx - fromX) * t;
        imageCenterY = fromY + (cy - fromY) * t;
        imageScale = fromScale + (scale - fromScale) * t;
        editorView.invalidate();
      }
    });
    animator.addListener(new AnimatorListenerAdapter() {
      // One flag per animation, so cancelling one does not silence the next.
      private boolean cancelled;

      @Override
      public void onAnimationCancel(Animator animation) {
        cancelled = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // The field is cleared on end and on cancel, so a non-null value means an animation is
        // running.
        animator = null;
        if (!cancelled && listener != null) {
          listener.onAnimationEnd();
        }
      }
    });
    animator.start();
  }

  @Override
  public void moveImageTo(float cx, float cy, float scale) {
    imageCenterX = cx;
    imageCenterY = cy;
    imageScale = scale;
    editorView.invalidate();
  }

  @Override
  public void zoomTo(float cx, float cy, float scale) {
    animateImageTo(cx, cy, scale, null);
  }

  /**
   * Keeps the image centre on screen after a pan.
   */
  @Override
  public void endImageMove() {
    // The centre is clamped into the view. A centre at x = -40 moves to 0, which keeps at least
    // part of the image on screen.
    float cx = Math.max(0, Math.min(editorView.getWidth(), imageCenterX));
    float cy = Math.max(0, Math.min(editorView.getHeight(), imageCenterY));
    if (cx != imageCenterX || cy != imageCenterY) {
      moveImageTo(cx, cy, imageScale);
      // The tool is told only when the clamp actually moved the image.
      if (plugin != null) {
        plugin.onImageMatrixChanged();
      }
    }
  }

  @Override
  public Matrix getImageOnScreenMapping() {
    imageMatrix.reset();
    // The bitmap's centre moves to the origin, then scales, then moves to the screen centre. For a
    // 2000 px wide bitmap at scale 0.5 centred at 540, bitmap x 0 maps to (0 - 1000) * 0.5 + 540 =
    // 40.
    imageMatrix.postTranslate(-imageBitmap.getWidth() / 2f, -imageBitmap.getHeight() / 2f);
    imageMatrix.postScale(imageScale, imageScale);
    imageMatrix.postTranslate(imageCenterX, imageCenterY);
    // A copy is returned, so callers may change it while the next call resets imageMatrix.
    return new Matrix(imageMatrix);
  }

  @Override
  public Matrix getScreenToBitmapMapping() {
    Matrix inverse = new Matrix();
    getImageOnScreenMapping().invert(inverse);
    return inverse;
  }

  @Override
  public void getVisibleRect(RectF out) {
    // The rectangle is the image's on-screen extent, built from its centre and scaled size.
    float halfWidth = imageBitmap.getWidth() * imageScale / 2;
    float halfHeight = imageBitmap.getHeight() * imageScale / 2;
    out.set(imageCenterX - halfWidth, imageCenterY - halfHeight, imageCenterX + halfWidth, imageCenterY + halfHeight);
    // intersect narrows out to the overlap and returns false when there is none, which leaves out
    // unchanged; hence the explicit empty rectangle.
    if (!out.intersect(0, 0, editorView.getWidth(), editorView.getHeight())) {
      out.setEmpty();
    }
  }

  // PluginServices: the screen

  @Override
  public View getView() {
    return editorView;
  }

  @Override
  public void invalidate() {
    editorView.invalidate();
    // Tools call this after changing undo steps, so the buttons are refreshed along with the view.
    updateButtons();
  }

  @Override
  public void showProgress() {
    progressView.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideProgress() {
    progressView.setVisibility(View.GONE);
  }

  @Override
  public void reserveMemory(int bytes) {
    undoManager.ensureMemory(bytes);
  }

  /**
   * A negative height gives the bar half of the image area.
   */
  @Override
  public void showSecondaryToolbar(View toolbar, int height) {
    // Only one secondary toolbar is shown; a new one replaces the previous.
    secondaryToolbar.removeAllViews();
    if (toolbar.getParent() != null) {
      ((ViewGroup) toolbar.getParent()).removeView(toolbar);
    }
    secondaryToolbar.addView(toolbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        height < 0 ? editorArea.getHeight() / 2 : height));
    secondaryToolbar.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideSecondaryToolbar() {
    secondaryToolbar.removeAllViews();
    secondaryToolbar.setVisibility(View.GONE);
  }

  @Override
  public boolean isSecondaryToolbarVisible() {
    // Visibility is judged by content, not by the view's visibility flag.
    return secondaryToolbar.getChildCount() > 0;
  }

  @Override
  public void showOverlayButtons() {
    overlayButtons.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideOverlayButtons() {
    overlayButtons.setVisibility(View.GONE);
  }

  @Override
  public void moveOverlayButtonsAbove(int bottomOffset) {
    // Assumes the overlay buttons sit in a FrameLayout. An offset of 0 returns them to the bottom.
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayButtons.getLayoutParams();
    params.bottomMargin = bottomOffset;
    overlayButtons.setLayoutParams(params);
  }

  @Override
  public void setTip(String tip) {
    tipView.setText(tip);
    // A null tip hides the view.
    tipView.setVisibility(tip != null ? View.VISIBLE : View.GONE);
  }

  @Override
  public void setSelectionPath(Path path) {
    selectionPath = path;
    editorView.invalidate();
  }

  @Override
  public void openDrawingPreview(int size, float x, float y) {
    previewSize = size;
    previewX = x;
    previewY = y;
    previewOpen = true;
    editorView.invalidate();
  }

  @Override
  public void closeDrawingPreview() {
    previewOpen = false;
    editorView.invalidate();
  }

  @Override
  public void openImageColorPicker() {
    // While open, the next touch that lifts over the image picks its colour in EditorView, and all
    // touches bypass the tool.
    colorPickerOpen = true;
  }

  @Override
  public void closeImageColorPicker() {
    colorPickerOpen = false;
  }

  @Override
  public void openPopup(View content, View anchor) {
    // Any open popup is dismissed first, and the content is detached from a previous parent before
    // being shown again.
    closePopup();
    if (content.getParent() != null) {
      ((ViewGroup) content.getParent()).removeView(content);
    }
    popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    // Dismissal clears the field and tells the running tool, whether the popup was closed by the
    // user or by closePopup.
    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        popup = null;
        if (plugin != null) {
          plugin.onPopupClosed();
        }
      }
    });
    popup.showAsDropDown(anchor);
  }

  @Override
  public void closePopup() {
    if (popup != null) {
      // The dismiss listener clears popup, so nothing else needs resetting here.
      popup.dismiss();
    }
  }

  @Override
  public void showDialog(DialogFragment dialog) {
    // All tool dialogs share one fragment tag.
    dialog.show(getSupportFragmentManager(), "editorDialog");
  }

  /**
   * Tools hear of every screen they start, so that they can reload what it changed.
   */
  @Override
  public void startActivity(Intent intent) {
    startActivityForResult(intent);
  }

  @Override
  public void startActivityForResult(Intent intent) {
    startActivityForResult(intent, REQUEST_PLUGIN);
  }

  @Override
  public void clearSelection() {
    setSelectionPath(null);
  }

  @Override
  public void reportInteraction() {
    AnalyticsHolder.getInstance().logEvent("editorInteraction",
        plugin != null ? plugin.getClass().getSimpleName() : "");
  }

  // PluginServices: the document

  @Override
  public UndoManager getUndoManager() {
    return undoManager;
  }

  @Override
  public String getDocumentId() {
    return docId;
  }

  @Override
  public String getFrameId() {
    return frame != null ? frame.getId() : null;
  }

  /**
   * Null or "no_frame" remove the frame.
   */
  @Override
  public void setFrameId(String frameId) {
    frame = null;
    frameBitmap = null;
    // The frame is looked up among all repository frames by id; if several match, the last one
    // wins. An unknown id leaves no frame.
    if (frameId != null && !frameId.equals(NO_FRAME)) {
      for (Object item : ContentRepository.getInstance(this).getFrames()) {
        Frame f = (Frame) item;
        if (f.getId().equals(frameId)) {
          frame = f;
          // A frame image is decoded from app resources or from its file in document storage.
          frameBitmap = f.getImageUri().isFromResources()
              ? BitmapFactory.decodeResource(getResources(), f.getImageUri().getResourceId(this))
              : BitmapFactory.decodeFile(DocumentStorage.getFrameImagePath(this, f));
        }
      }
    }
    if (document != null) {
      // The document stores the resolved id, which is null when no frame matched.
      document.setFrameId(getFrameId());
    }
    editorView.invalidate();
  }

  @Override
  public void setFrameVisible(boolean visible, boolean animate) {
    frameVisible = visible;
    editorView.invalidate();
  }

  @Override
  public void setBackgroundTransform(float x, float y, float scale) {
    document.setBackgroundTransform(x, y, scale);
  }

  @Override
  public void setToolSize(int size) {
    document.setToolSize(size);
  }

  @Override
  public int getBrushSize() {
    return brushSize;
  }

  @Override
  public void setBrushSize(int size) {
    // Redraws so the brush circle, if shown, follows the new size.
    brushSize = size;
    editorView.invalidate();
  }

  @Override
  public void setShowBrushSize(boolean show) {
    showBrushSize = show;
    editorView.invalidate();
  }

  // PluginServices: help

  @Override
  public void setHelpVideos(int[] layoutIds, String[] videoNames) {
    helpLayouts = layoutIds;
    helpVideos = videoNames;
    // Refreshes the buttons so that help appears or disappears with the registration.
    updateButtons();
  }

  @Override
  public void showHelp(int[] layoutIds, String[] videoNames) {
    setHelpVideos(layoutIds, videoNames);
    showHelp();
  }

  @Override
  public void showHelp() {
    showHelpPages(helpLayouts, helpVideos);
  }

  /**
   * Help lies over the image without taking its touches; touching the image hides it.
   */
  private void showHelpPages(int[] layoutIds, String[] videoNames) {
    // Earlier help is replaced. If no page is built, the container is not made visible.
    helpContainer.removeAllViews();
    LinearLayout pages = new LinearLayout(this);
    pages.setOrientation(LinearLayout.VERTICAL);
    LayoutInflater inflater = LayoutInflater.from(this);
    if (layoutIds != null) {
      for (int layoutId : layoutIds) {
        pages.addView(inflater.inflate(layoutId, pages, false));
      }
    }
    if (videoNames != null) {
      for (String name : videoNames) {
        // Videos are looked up by name among raw resources. getIdentifier returns 0 for an unknown
        // name, and such entries are skipped.
        int rawId = getResources().getIdentifier(name, "raw", getPackageName());
        if (rawId != 0) {
          VideoView video = new VideoView(this);
          video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + rawId));
          pages.addView(video);
          // Each video starts playing as soon as its page is added.
          video.start();
        }
      }
    }
    if (pages.getChildCount() > 0) {
      helpContainer.addView(pages);
      helpContainer.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void hideHelp() {
    helpContainer.removeAllViews();
    helpContainer.setVisibility(View.GONE);
  }

  @Override
  public void showTutorialOnce(char key, int layoutId) {
    // The key is a prefix plus the tool's char, so each tool's tutorial and video are shown once
    // per install.
    if (firstTime("tutorial_" + key)) {
      showHelpPages(new int[]{layoutId}, null);
    }
  }

  @Override
  public void showHelpVideoOnce(char key, String videoName) {
    if (firstTime("video_" + key)) {
      showHelpPages(null, new String[]{videoName});
    }
  }

  private boolean firstTime(String key) {
    SharedPreferences prefs = getSharedPreferences("editor_help", Context.MODE_PRIVATE);
    // The first call for a key records it and returns true; every later call returns false. apply
    // writes in the background.
    if (prefs.getBoolean(key, false)) {
      return false;
    }
    prefs.edit().putBoolean(key, true).apply();
    return true;
  }

  /**
   * Shows the image, the frame, the running tool with its outline and magnifier, and routes
   * touches to the tool by its capture mode; the rest pan and zoom the image.
   */
  private class EditorView extends View {
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap previewBitmap;
    /**
     * True once the current gesture belongs to pan and zoom. It is cleared on the next DOWN and at
     * the gesture's end.
     */
    private boolean hostGesture;
    /**
     * Span and focus of the previous event; MOVE scales and pans relative to them.
     */
    private float lastSpan;
    private float lastFocusX;
    private float lastFocusY;

    EditorView(Context context) {
      super(context);
      linePaint.setStyle(Paint.Style.STROKE);
      linePaint.setStrokeWidth(DensityUtils.dpToPx(context, 1.5f));
      linePaint.setColor(ThemeUtils.getThemeColor(context));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // Every size change refits the image, so pan and zoom are reset as well.
      fitImage();
      if (plugin != null && plugin.isStarted()) {
        plugin.onSizeChanged(w, h, oldw, oldh);
      }
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Nothing is drawn before an image exists or before layout.
      if (imageBitmap == null || getWidth() == 0) {
        return;
      }
      Matrix matrix = getImageOnScreenMapping();
      // While before is held, a tool may draw its own before image; otherwise the current bitmap
      // is shown alone, without frame or overlays.
      if (showingBefore && plugin != null) {
        if (!plugin.drawBeforeImage(canvas)) {
          canvas.drawBitmap(imageBitmap, matrix, imagePaint);
        }
        return;
      }
      // A tool that draws the image itself can turn off this base layer.
      if (plugin == null || plugin.isDrawImageBelow()) {
        canvas.drawBitmap(imageBitmap, matrix, imagePaint);
      }
      if (frameVisible && frame != null && frameBitmap != null) {
        // The frame is laid out around the image's screen centre at the current scale, so it
        // follows pan and zoom.
        drawFrame(canvas, FacePositionCalculator.computePositions(frame, frameBitmap, imageCenterX,
            imageCenterY, imageBitmap, imageScale));
      }
      if (plugin != null) {
        plugin.draw(canvas);
      }
      if (selectionPath != null) {
        canvas.drawPath(selectionPath, linePaint);
      }
      if (showBrushSize) {
        // The brush circle is drawn at the view's centre, scaled into screen pixels.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, brushSize * imageScale, linePaint);
      }
      if (previewOpen && plugin != null) {
        drawPreview(canvas);
      }
    }

    /**
     * The magnifier sits in a top corner away from the finger.
     */
    private void drawPreview(Canvas canvas) {
      // A 120 dp square bitmap is created once and cleared to black on each draw.
      int size = (int) DensityUtils.dpToPx(getContext(), 120);
      if (previewBitmap == null) {
        previewBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      }
      previewBitmap.eraseColor(Color.BLACK);
      float[] point = {previewX, previewY};
      // The finger position is mapped into bitmap pixels, which the tool uses to draw its zoomed
      // view.
      getScreenToBitmapMapping().mapPoints(point);
      plugin.drawPreviewBitmap(point[0], point[1], new Canvas(previewBitmap));
      float margin = DensityUtils.dpToPx(getContext(), 8);
      // The magnifier takes the top corner opposite the finger. With width 1080, size 360 and
      // margin 24, a finger on the left puts it at x = 696.
      float left = previewX < getWidth() / 2f ? getWidth() - size - margin : margin;
      canvas.drawBitmap(previewBitmap, left, margin, null);
      canvas.drawRect(left, margin, left + size, margin + size, linePaint);
      canvas.drawCircle(left + size / 2f, margin + size / 2f, previewSize, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      int action = event.getActionMasked();
      // A new gesture hides help and goes to the tool again, even if the previous one was taken
      // for pinching.
      if (action == MotionEvent.ACTION_DOWN) {
        hideHelp();
        hostGesture = false;
      }
      // While picking, the tool gets no events; only a lift picks a colour.
      if (colorPickerOpen && plugin != null) {
        if (action == MotionEvent.ACTION_UP) {
          pickColor(event.getX(), event.getY());
        }
        return true;
      }
      if (plugin != null) {
        EditorPlugin.TouchCaptureMode mode = plugin.getTouchCaptureMode();
        // BLOCK swallows every touch, including pan and zoom.
        if (mode == EditorPlugin.TouchCaptureMode.BLOCK) {
          return true;
        }
        if (mode == EditorPlugin.TouchCaptureMode.SINGLE_FINGER && !hostGesture
            && event.getPointerCount() > 1) {
          // A second finger turns the gesture into the screen's pinch; the tool drops its stroke.
          hostGesture = true;
          // The tool receives a cancelled copy, so the original event can still drive pan and
          // zoom; the copy is recycled after use.
          MotionEvent cancel = MotionEvent.obtain(event);
          cancel.setAction(MotionEvent.ACTION_CANCEL);
          plugin.dispatchTouchEvent(cancel);
          cancel.recycle();
          closeDrawingPreview();
        }
        if (!hostGesture) {
          // The magnifier follows the finger only while it is open.
          if (previewOpen) {
            previewX = event.getX();
            previewY = event.getY();
          }
          plugin.dispatchTouchEvent(event);
          if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            closeDrawingPreview();
          }
          invalidate();
          updateButtons();
          return true;
        }
      }
      // Reached without a tool, or once the gesture was taken from the tool.
      panAndZoom(event);
      return true;
    }

    private void pickColor(float x, float y) {
      float[] point = {x, y};
      getScreenToBitmapMapping().mapPoints(point);
      int px = (int) point[0];
      int py = (int) point[1];
      // A tap outside the bitmap is ignored and leaves the picker open.
      if (px >= 0 && py >= 0 && px < imageBitmap.getWidth() && py < imageBitmap.getHeight()) {
        colorPickerOpen = false;
        plugin.onImageColorSelected(imageBitmap.getPixel(px, py), false);
      }
    }

    /**
     * One finger pans; two pinch about the point between them.
     */
    private void panAndZoom(MotionEvent event) {
      int action = event.getActionMasked();
      float fx = 0;
      float fy = 0;
      int count = event.getPointerCount();
      // On POINTER_UP the lifting finger is left out, so focus and span already reflect the
      // remaining fingers and the next MOVE does not jump.
      boolean lifting = action == MotionEvent.ACTION_POINTER_UP;
      int used = 0;
      for (int i = 0; i < count; i++) {
        if (lifting && i == event.getActionIndex()) {
          continue;
        }
        fx += event.getX(i);
        fy += event.getY(i);
        used++;
      }
      // used is never 0: a plain UP has one pointer, and POINTER_UP has at least two with only one
      // excluded.
      fx /= used;
      fy /= used;
      float span = 0;
      if (used >= 2) {
        // These are the first two pointers that are not lifting. A lift at index 0 gives pointers
        // 1 and 2, at index 1 gives 0 and 2, and any other index gives 0 and 1.
        int a = lifting && event.getActionIndex() == 0 ? 1 : 0;
        int b = lifting && event.getActionIndex() <= 1 ? 2 : 1;
        span = (float) Math.hypot(event.getX(b) - event.getX(a), event.getY(b) - event.getY(a));
      }
      if (action == MotionEvent.ACTION_MOVE) {
        // A single finger has span 0, which gives factor 1 and a pure pan.
        float factor = lastSpan > 0 && span > 0 ? span / lastSpan : 1;
        imageScale *= factor;
        // The point under the previous focus stays under the fingers. With lastSpan 200, span 300,
        // lastFocusX 500, centre 400 and fx 520, the result is scale *1.5 and centre 520 - 100*1.5
        // = 370.
        imageCenterX = fx - (lastFocusX - imageCenterX) * factor;
        imageCenterY = fy - (lastFocusY - imageCenterY) * factor;
        if (plugin != null) {
          plugin.onImageMatrixChanged();
        }
        invalidate();
      }
      // These are stored on every event, including DOWN and POINTER_UP, so each MOVE compares
      // against the current finger set.
      lastFocusX = fx;
      lastFocusY = fy;
      lastSpan = span;
      // At the gesture's end the tool can have touches again, and the centre is clamped back into
      // the view.
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        hostGesture = false;
        endImageMove();
      }
    }
  }
}
