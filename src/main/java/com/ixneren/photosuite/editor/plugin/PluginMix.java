/*
 * Lets the user place the current image as a patch over a background photo from the photo picker,
 * cut parts of the patch away, and flatten both into a new image. The patch is held in
 * patchBitmap. Its cut-outs are held in a half-size paintBitmap, where opaque pixels mark removed
 * areas. maskLayer combines the two, plus any stroke in progress in maskBitmap, into
 * fullPatchBitmap, which is what gets shown and applied. Touches pass through the gesture detector
 * to onSingleFingerTouchEvent, which moves the patch in MOVE mode, paints into maskBitmap in ERASE
 * and RESTORE, and starts a background flood fill in CLEAR. Placement lives in backgroundOffset,
 * imageScale, patchCenter, patchScale and patchRotation, and the screen matrices are rebuilt from
 * them before use. applyChanges draws the patch into a copy of the background and saves the layers
 * and placement ratios that restoreRecentCall reads on the next onStart.
 */
package com.ixneren.photosuite.editor.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.util.BitmapCallback;
import app.util.FileUtils;
import bitmapcache.BitmapFile;
import app.imaging.BrushRenderer;
import geometry.MathUtil;
import geometry.PatchRect;
import geometry.PointD;
import gestures.TransformGestureDetector;
import com.ixneren.photosuite.editor.plugin.ColorIds;
import resources.DimenIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.FloodFill;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.media.model.DrawingBrush;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photosuite.editor.DocumentStorage;
import com.ixneren.photosuite.editor.PhotoPickerHelper;
import com.ixneren.photosuite.editor.SampleSizeCalculator;
import com.ixneren.photosuite.editor.UndoManager;
import com.ixneren.photosuite.editor.ui.ToolSeekBar;
import com.ixneren.photosuite.editor.ui.ToolbarTabButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Editor plugin that receives seek bar, gesture and handle callbacks and keeps all drawing state
 * in fields shared by those callbacks and by one flood-fill task.
 */
public class PluginMix extends EditorPlugin implements ToolSeekBar.SeekBarChangeListener, Proguard.KeepMethods,
    TransformGestureDetector.TransformListener {
  /**
   * Inverse of backgroundMatrix, refreshed together with it in recalcBackgroundMatrix; it maps
   * screen points into background bitmap pixels.
   */
  private Matrix backgroundInverseMatrix = new Matrix();

  /**
   * Maps background bitmap pixels to the screen: the background is centred on backgroundOffset and
   * scaled by imageScale.
   */
  private Matrix backgroundMatrix = new Matrix();

  /**
   * Scratch rectangle that blurBackground fills with the background's bounds on screen.
   */
  private RectF backgroundRect = new RectF();

  private Bitmap backgroundBitmap;

  /**
   * Screen position of the background's centre; it moves with drags and is re-centred on size
   * changes.
   */
  private PointD backgroundOffset = new PointD();

  /**
   * Brush stamp made by createBrushHeadBitmap and passed to each drawPoint; it is set to null when
   * a stroke ends.
   */
  private Bitmap brushHeadBitmap;

  /**
   * Paint for the overlay on the screen area outside the background, at alpha 192.
   */
  private Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * DST_OUT paint: drawing with it removes alpha from the target where the source is opaque. Its
   * alpha is changed on each use.
   */
  private Paint dstOutPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

  /**
   * Brush settings; colour and radius are set again in createBrushHeadBitmap before each stamp
   * bitmap is made.
   */
  private DrawingBrush brush = new DrawingBrush(0, 0f, 0, 0.2f);

  private BrushRenderer brushRenderer;

  private Canvas fullPatchCanvas;
  private View secondaryToolbar;
  /**
   * Paint at alpha 192, used for the patch while the patch or its handle is being dragged.
   */
  private Paint patchPaintAlpha = new Paint(Paint.FILTER_BITMAP_FLAG);

  private Paint patchPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

  /**
   * True while a single-finger drag that started inside the patch moves only the patch.
   */
  private boolean dragging = false;

  /**
   * Set on a MOVE press inside the patch, so that a following pinch scales the patch instead of
   * the background.
   */
  private boolean scalingPatch = false;

  private ToolSeekBar toolSeekBar;

  private ToolbarTabButton selectBackgroundButton;

  private ToolbarTabButton clearButton;

  private ToolbarTabButton eraseButton;

  private ToolbarTabButton restoreButton;

  private ToolbarTabButton moveButton;

  private Paint srcInPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

  private TextView tipView;

  private Matrix tempMatrix = new Matrix();

  // in pixels
  private int toolSizePx;

  /**
   * Brush diameter on screen, 18 dp truncated to whole pixels; dividing it by patchScale gives a
   * size in patch pixels.
   */
  private float brushSizePx;

  /**
   * Distance in patch pixels between brush stamps along a stroke; it is set at the start of each
   * stroke.
   */
  private float brushSpacing;

  private Handle handle;

  // in pixels
  private float handleSizePx;

  /**
   * Screen position of the patch centre.
   */
  private PointD patchCenter = new PointD();

  /**
   * Half-size scratch layer. It holds the brush stroke in progress, and during a flood fill it
   * holds the half-size copy of the patch.
   */
  private Bitmap maskBitmap;

  /**
   * Paint used to merge ERASE strokes into paintBitmap and to preview RESTORE strokes; its alpha
   * follows eraseOpacity.
   */
  private Paint restorePaint = new Paint();

  /**
   * Half-size cut-out layer, one pixel per 2x2 patch pixels, where opaque pixels mark removed
   * patch areas. It is what undo states and the saved drawing hold.
   */
  private Bitmap paintBitmap;

  private Canvas paintCanvas;

  /**
   * Scratch pixel buffers shared by floodFillPatch and colorAround; each reallocates them when the
   * size it needs differs.
   */
  private int[] brushPixels;

  private int[] maskPixels;

  private Canvas maskCanvas;

  /**
   * False means fullPatchBitmap must be rebuilt. maskLayer sets it true and each drawPoint sets it
   * false, so onDraw rebuilds only after a change.
   */
  private boolean maskDirty = false;

  /**
   * Seek bar value from 5 to 100 in CLEAR mode; floodFillPatch uses it as a tolerance, not an
   * opacity.
   */
  private int clearOpacity;

  /**
   * Seek bar value from 5 to 100 for ERASE and RESTORE, turned into a paint alpha as value * 255 /
   * 100.
   */
  private int eraseOpacity;

  /**
   * Full-resolution patch: the plugin's input image, or the saved patch when a recent mix is
   * restored.
   */
  private Bitmap patchBitmap;

  /**
   * patchBitmap with the cut-outs of paintBitmap and any current stroke applied, rebuilt by
   * maskLayer; this is the bitmap shown on screen and drawn by applyChanges.
   */
  private Bitmap fullPatchBitmap;

  private float patchRotation;

  /**
   * Screen pixels per patch pixel.
   */
  private float patchScale;

  /**
   * Screen pixels per background pixel.
   */
  private float imageScale;

  /**
   * Average RGB around a chosen point, computed by calculateCenterColor; it is the reference that
   * sameColor compares against.
   */
  private int[] patchColor = new int[3];

  /**
   * Per-channel distance, in 0-255 units, within which sameColor accepts a pixel.
   */
  private static final int[] colorTolerance = new int[]{10, 10, 10};

  private Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private String imagePath;

  /**
   * Outline of the rotated, scaled patch on screen, used for hit tests, the handle position, the
   * selection rectangle and the overlay check.
   */
  private PatchRect patchRect = new PatchRect();

  /**
   * Two-element scratch array for point mapping. Several methods write a point into it and read
   * the mapped result back, so its value holds only right after the mapping call.
   */
  private float[] touchPoint = new float[2];

  /**
   * Inverse of the patch placement: maps screen points into patchBitmap pixels.
   */
  private Matrix screenToPatchMatrix = new Matrix();

  /**
   * Last stamped brush position in patch pixels, set by drawPoint; drawTo measures each new point
   * from here.
   */
  private float lastX;

  private float lastY;

  /**
   * Placement stored by applyChanges for restoreRecentCall. The offsets are measured in on-screen
   * patch widths and heights, and patchScaleRatio is the patch scale relative to the background
   * scale.
   */
  private float widthRatio = 0f;

  private float heightRatio = 0f;

  private float offsetXRatio = 0f;

  private float offsetYRatio = 0f;

  private float rotationDegrees = 0f;

  private float patchScaleRatio = 0f;

  /**
   * Previous single-finger position, used for MOVE drag deltas.
   */
  private PointD lastTouch = new PointD();

  /**
   * RGB of the patch pixel being tested, filled by calculateCurrentColor.
   */
  private int[] currentColor = new int[3];

  private TransformGestureDetector gestureDetector;

  /**
   * Current tool; updateButtons, maskLayer and the touch handlers all branch on it.
   */
  private ToolMode mode;

  /**
   * The document step of the last apply, which restoreRecentCall compares with the current one.
   */
  private UndoState appliedState;

  private enum ToolMode {
    SELECT_BACKGROUND, CLEAR, ERASE, RESTORE, MOVE
  }

  @Override
  public void onCreate() {
    handle = createHandle();

    // handleSizePx is the smallest on-screen side the patch may shrink to in applyPatchScale.
    handleSizePx = DensityUtils.dpToPx(getContext(), 48);
    toolSizePx = (int) DensityUtils.dpToPx(getContext(), 12);
    brushSizePx = (int) DensityUtils.dpToPx(getContext(), 18);

    // SRC_IN keeps the destination's alpha and takes the source's colour; maskLayer uses it to
    // paint the patch only into the areas that were not cut away.
    srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    dstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    blurPaint.setColor(ContextCompat.getColor(getContext(), ColorIds.mix_outside_overlay));
    blurPaint.setAlpha(192);
    patchPaintAlpha.setAlpha(192);

    gestureDetector = new TransformGestureDetector(getContext(), this);

    setDrawImageBelow(false);
  }

  @Override
  public View createToolbar() {
    View toolbar = getLayoutInflater().inflate(LayoutIds.plugin_mix_toolbar, null);
    // The seek bar toolbar is inflated here but shown only by updateButtons, for CLEAR, ERASE and
    // RESTORE.
    secondaryToolbar = getLayoutInflater().inflate(LayoutIds.plugin_mix_seek_toolbar, null);

    selectBackgroundButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.mix_background_button);
    selectBackgroundButton.setDimmedWhenNotChecked(true);
    selectBackgroundButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mode = ToolMode.SELECT_BACKGROUND;
        updateButtons();
        // A new pick replaces the background in onActivityResult. A cancel keeps the current
        // background, because backgroundBitmap is then already set.
        openPhotoPicker();
      }
    });

    clearButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.mix_clear_button);
    clearButton.setDimmedWhenNotChecked(true);
    clearButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mode = ToolMode.CLEAR;
        Toast.makeText(PluginMix.this.getContext(), StringIds.mix_clear_hint, Toast.LENGTH_SHORT)
            .show();
        updateButtons();
        PluginMix.this.getPluginServices().showTutorialOnce('x', LayoutIds.tutorial_mix_clear);
      }
    });

    eraseButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.mix_erase_button);
    eraseButton.setDimmedWhenNotChecked(true);
    eraseButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mode = ToolMode.ERASE;
        updateButtons();
        PluginMix.this.getPluginServices().showTutorialOnce('y', LayoutIds.tutorial_mix_erase);
      }
    });

    restoreButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.mix_restore_button);
    restoreButton.setDimmedWhenNotChecked(true);
    restoreButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mode = ToolMode.RESTORE;
        updateButtons();
      }
    });

    moveButton = (ToolbarTabButton) toolbar.findViewById(ViewIds.mix_move_button);
    moveButton.setDimmedWhenNotChecked(true);
    moveButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mode = ToolMode.MOVE;
        updateButtons();
      }
    });

    toolSeekBar = (ToolSeekBar) secondaryToolbar.findViewById(ViewIds.tool_seek_bar);
    // onProgressChanged maps this 0-100 range into 5-100.
    toolSeekBar.setMax(100);
    toolSeekBar.setOnSeekBarChangeListener(this);

    tipView = (TextView) secondaryToolbar.findViewById(ViewIds.tool_seek_bar_title);
    tipPaint.setColor(0xFFFFFFFF);
    tipPaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1));

    return toolbar;
  }

  @Override
  public void onDestroy() {
    // The null checks cover a destroy that happens before createToolbar has run.
    if (toolSeekBar != null) toolSeekBar.setOnSeekBarChangeListener(null);
    if (selectBackgroundButton != null) selectBackgroundButton.setOnClickListener(null);
    if (clearButton != null) clearButton.setOnClickListener(null);
    if (eraseButton != null) eraseButton.setOnClickListener(null);
    if (restoreButton != null) restoreButton.setOnClickListener(null);
    if (moveButton != null) moveButton.setOnClickListener(null);

    super.onDestroy();
  }

  @Override
  public boolean drawBeforeImage(Canvas canvas) {
    // This is the same placement as drawPatch: the patch centre is moved to the origin, scaled,
    // rotated, then moved to patchCenter. This path draws the raw patchBitmap, without cut-outs.
    tempMatrix.reset();
    tempMatrix.postTranslate(-patchBitmap.getWidth() / 2, -patchBitmap.getHeight() / 2);
    tempMatrix.postScale(patchScale, patchScale);
    tempMatrix.postRotate(patchRotation);
    tempMatrix.postTranslate(patchCenter.x, patchCenter.y);

    canvas.drawBitmap(patchBitmap, tempMatrix, patchPaint);

    return true;
  }

  @Override
  public void drawPreviewBitmap(float x, float y, Canvas screenCanvas) {
    // Shift to the position on the background
    touchPoint[0] = x;
    touchPoint[1] = y;
    // Mapping through getImageOnScreenMapping and then backgroundInverseMatrix turns the finger
    // position into background pixels.
    getPluginServices().getImageOnScreenMapping().mapPoints(touchPoint);
    backgroundInverseMatrix.mapPoints(touchPoint);

    tempMatrix.reset();
    // Puts the touched background pixel at the centre of the loupe, at the current screen zoom.
    tempMatrix.postTranslate(-touchPoint[0], -touchPoint[1]);
    tempMatrix.postScale(imageScale, imageScale);
    tempMatrix.postTranslate(screenCanvas.getWidth() / 2, screenCanvas.getHeight() / 2);
    screenCanvas.drawBitmap(backgroundBitmap, tempMatrix, patchPaint);

    // Shift to the position on the patch
    touchPoint[0] = x;
    touchPoint[1] = y;
    getPluginServices().getImageOnScreenMapping().mapPoints(touchPoint);
    // The same screen point, now in patch pixels, so the patch lines up with the background under
    // it.
    mapScreenPointToPatchBitmap();

    tempMatrix.reset();
    tempMatrix.postTranslate(-touchPoint[0], -touchPoint[1]);
    // Scale and rotation are applied around the touched point, so the patch in the loupe is
    // oriented as it is on screen.
    tempMatrix.postScale(patchScale, patchScale);
    tempMatrix.postRotate(patchRotation);
    tempMatrix.postTranslate(screenCanvas.getWidth() / 2, screenCanvas.getHeight() / 2);

    screenCanvas.drawBitmap(fullPatchBitmap, tempMatrix, patchPaint);
  }

  @Override
  public UndoState getAppliedUndoState() {
    // Kept so that restoreRecentCall can tell whether the image shown is still this mix's result.
    appliedState = getPluginServices().getUndoManager().createPluginImageUndoState(getPluginServices().getFrameId(),
        getImageBitmap(), false);
    return appliedState;
  }

  @Override
  public void onRestoreUndoState(UndoState state) {
    // Undo states here hold paintBitmap, saved by saveUndoState. The initial state means no
    // cut-outs. Either way, maskLayer then rebuilds the shown patch.
    if (state instanceof UndoManager.InitialPluginState) {
      paintBitmap.eraseColor(0);
      maskLayer();
      invalidate();
    } else {
      // Loaded asynchronously through the cache; a null result leaves the current cut-outs
      // unchanged.
      getBitmapFromCache(((ImageState) state).getBitmapId(), new BitmapCallback() {
        @Override
        public void onResult(Object result) {
          onBitmapLoaded((Bitmap) result);
        }

        public void onBitmapLoaded(Bitmap bitmap) {
          if (bitmap == null) {
            return;
          }
          // The layer is cleared first because a null paint blends over existing pixels, so
          // cut-outs absent from the state would otherwise remain.
          paintBitmap.eraseColor(0);
          paintCanvas.drawBitmap(bitmap, 0, 0, null);
          maskLayer();
          invalidate();
        }
      });
    }
  }

  /**
   * When returning from PhotoPickerActivity, process the result
   */
  @Override
  public void onActivityResult(int resultCode, Intent intent) {

    // Only an OK result with exactly one image is used; anything else falls through to the final
    // check.
    if (resultCode == Activity.RESULT_OK && intent != null) {
      ArrayList<String> selectedImages = intent.getStringArrayListExtra("images");

      if (selectedImages.size() == 1) {
        imagePath = selectedImages.get(0);

        // The sample size from SampleSizeCalculator limits how large the decoded background is.
        int sampleSize = SampleSizeCalculator.calculateSampleSize(getContext(), imagePath);
        Bitmap decoded = BitmapUtils.decodeFile(imagePath, sampleSize, 2);

        if (decoded != null) {
          backgroundBitmap = decoded;
          // Rotate it if needed
          int rotation = BitmapUtils.getExifRotation(imagePath);
          if (rotation != 0) {
            // Width and height are swapped for 90 and 270 degrees and kept for 180. For example, a
            // 4000x3000 decode with rotation 90 yields a 3000x4000 bitmap.
            int w = rotation == 180 ? backgroundBitmap.getWidth() : backgroundBitmap.getHeight();
            int h = rotation == 180 ? backgroundBitmap.getHeight() : backgroundBitmap.getWidth();
            Bitmap rotated = Bitmap.createBitmap(w, h, backgroundBitmap.getConfig());
            Canvas rotatedCanvas = new Canvas(rotated);
            Matrix rotateMatrix = new Matrix();
            // Rotating around the source centre and then moving to the target centre keeps the
            // whole image inside the new bounds.
            rotateMatrix.postTranslate(-backgroundBitmap.getWidth() * 0.5f,
                -backgroundBitmap.getHeight() * 0.5f);
            rotateMatrix.postRotate(rotation);
            rotateMatrix.postTranslate(w * 0.5f, h * 0.5f);
            rotatedCanvas.drawBitmap(backgroundBitmap, rotateMatrix, null);
            backgroundBitmap = rotated;
          }

          // The background is centred and fitted to 95% of the screen. For example, a 1080x1920
          // screen and a 2000x1500 image give min(0.54, 1.28) * 0.95 = 0.513.
          backgroundOffset.set(getScreenWidth() / 2, getScreenHeight() / 2);

          imageScale = Math.min((float) getScreenWidth() / (float) backgroundBitmap.getWidth(),
              (float) getScreenHeight() / (float) backgroundBitmap.getHeight()) * 0.95f;

          // Makes the next onDraw rebuild fullPatchBitmap.
          maskDirty = false;

          mode = ToolMode.MOVE;
          setChanged(true);
          updateButtons();
          invalidate();
          PluginMix.this.getPluginServices().showHelpVideoOnce('z', "help_video_mix");
          return;
        }
      }
    }

    // Reached on a cancel or an unusable pick. The plugin closes unchanged only when no background
    // has been loaded, so cancelling a re-pick keeps the current mix.
    if (backgroundBitmap == null) {
      getPluginServices().finishPlugin(false);
    }
  }

  /**
   * Takes the last mix up again while the image shown is still the one it applied: the saved
   * patch, cut-outs and background come back, and the patch is placed on the background by the
   * ratios applyChanges kept.
   */
  private boolean restoreRecentCall() {
    String docId = getPluginServices().getDocumentId();
    // This is an identity check. A later step on the undo stack, or a session where nothing was
    // applied, starts a new mix instead.
    if (appliedState == null || getPluginServices().getUndoManager().getCurrentState() != appliedState) {
      return false;
    }
    Bitmap savedPaint;
    try {
      patchBitmap = BitmapFile.readBitmap(DocumentStorage.getDocFilePath(getContext(), docId, "mix/mix_patch.rbf"));
      savedPaint = BitmapFile.readBitmap(DocumentStorage.getDocFilePath(getContext(), docId, "mix/mix_drawing.rbf"));
      imagePath = FileUtils.readTextFile(DocumentStorage.getDocFilePath(getContext(), docId, "mix/mix_background_path.txt"));
    } catch (IOException e) {
      // On a read failure the error is reported, and returning false makes onStart set everything
      // up again from the current image.
      ReporterHolder.getReporter().reportException(e);
      return false;
    }
    // The layers are sized from the saved drawing so they match its cut-outs. paintBitmap is a
    // mutable copy because strokes draw into it.
    maskBitmap = Bitmap.createBitmap(savedPaint.getWidth(), savedPaint.getHeight(), Bitmap.Config.ARGB_8888);
    maskCanvas = new Canvas(maskBitmap);
    paintBitmap = savedPaint.copy(Bitmap.Config.ARGB_8888, true);
    paintCanvas = new Canvas(paintBitmap);
    fullPatchBitmap = Bitmap.createBitmap(patchBitmap.getWidth(), patchBitmap.getHeight(),
        Bitmap.Config.ARGB_8888);
    fullPatchCanvas = new Canvas(fullPatchBitmap);

    // The background is loaded as a picked one is: centred and fitted to the screen.
    onActivityResult(Activity.RESULT_OK,
        new Intent().putStringArrayListExtra("images", new ArrayList<String>(Collections.singletonList(imagePath))));
    // This reverses the ratios from applyChanges. For example, a patch 800 px wide, patchScale 0.5
    // and offsetXRatio 0.625 put the patch centre 0.625 * 800 * 0.5 = 250 screen pixels right of
    // the background centre.
    if (backgroundBitmap != null) {
      patchScale = patchScaleRatio * imageScale;
      patchRotation = rotationDegrees;
      patchCenter.set(backgroundOffset.x + offsetXRatio * patchBitmap.getWidth() * patchScale,
          backgroundOffset.y + offsetYRatio * patchBitmap.getHeight() * patchScale);
      recalcBackgroundMatrix();
      recalcPatchRect();
    }
    // Also returns true when the background could not be decoded; in that case onActivityResult
    // has already asked the plugin to finish, since onStop left backgroundBitmap null.
    return true;
  }

  // re-init state
  @Override
  public void onStart() {
    super.onStart();

    getPluginServices().setHelpVideos(
        new int[]{LayoutIds.help_mix}, new String[]{"help_video_mix"});
    setTouchCaptureMode(TouchCaptureMode.ALL);
    // The renderer is built on the image width, the same width createBrushHeadBitmap divides the
    // brush radius by.
    brushRenderer = new BrushRenderer(getImageWidth());

    dragging = false;
    clearOpacity = 50;
    eraseOpacity = 100;

    // The seek bar starts full; updateButtons later moves it to the stored value of the chosen
    // tool.
    toolSeekBar.setProgress(100);

    // If we are restoring, there's no need to continue
    if (restoreRecentCall()) {
      return;
    }

    patchBitmap = getImageBitmap();
    patchRotation = 0;
    patchCenter.set(getScreenWidth() / 2, getScreenHeight() / 2);

    // A fresh patch is centred and fitted to 60% of the screen.
    patchScale = Math.min(
        (float) getScreenWidth() / (float) patchBitmap.getWidth(),
        (float) getScreenHeight() / (float) patchBitmap.getHeight()) * 0.6f;

    // The layers are half size plus one. For example, a 1001x600 patch gives 501x301 layers, which
    // cover every patch pixel when drawn at 2x.
    int w = patchBitmap.getWidth() / 2 + 1;
    int h = patchBitmap.getHeight() / 2 + 1;
    maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    maskCanvas = new Canvas(maskBitmap);

    paintBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    paintCanvas = new Canvas(paintBitmap);

    fullPatchBitmap = Bitmap.createBitmap(patchBitmap.getWidth(), patchBitmap.getHeight(),
        Bitmap.Config.ARGB_8888);
    fullPatchCanvas = new Canvas(fullPatchBitmap);

    mode = ToolMode.SELECT_BACKGROUND;
    updateButtons();

    AppInfo.showMessage(getContext(), StringIds.mix_start_hint);
    // The pick arrives in onActivityResult, which switches the mode to MOVE.
    openPhotoPicker();
  }

  private void openPhotoPicker() {
    // Opens a single-image picker that starts on the custom tab of stock backgrounds; the result
    // comes back through onActivityResult.
    PhotoPickerActivity.IntentBuilder intentBuilder =
        PhotoPickerHelper.openPhotoPicker(getContext(),
            getContext().getExternalCacheDir().getAbsolutePath());
    intentBuilder.setSingleImage();
    intentBuilder.setInitialSource(PhotoPickerActivity.IntentBuilder.Source.CUSTOM);
    // The stock (custom) tab is on when its id is set.
    intentBuilder.setCustomId("stock_backgrounds");
    intentBuilder.setTitle(getString(StringIds.mix_pick_background));
    intentBuilder.setCustomTabName(
        getContext().getResources().getString(StringIds.mix_stock_backgrounds));

    getPluginServices().startActivityForResult(intentBuilder.build());

  }

  @Override
  public void onStop() {
    // Releases every layer; a later onStart restores or rebuilds them. The drawing and touch
    // methods dereference these fields without checks.
    maskCanvas = null;
    paintCanvas = null;
    fullPatchCanvas = null;
    backgroundBitmap = null;
    maskBitmap = null;
    paintBitmap = null;
    fullPatchBitmap = null;
    patchBitmap = null;
    super.onStop();
  }

  // Apply to the original image
  @Override
  public void applyChanges() {
    // The result has the background's size. The patch is drawn with its screen placement followed
    // by backgroundInverseMatrix, which turns screen positions into background pixels. This relies
    // on backgroundInverseMatrix being current, which onDraw and the gesture handlers keep it.
    Bitmap newBitmap = BitmapUtils.copy(backgroundBitmap, backgroundBitmap.getConfig());
    Canvas canvas = new Canvas(newBitmap);
    tempMatrix.reset();
    tempMatrix.postTranslate(-patchBitmap.getWidth() / 2, -patchBitmap.getHeight() / 2);
    tempMatrix.postScale(patchScale, patchScale);
    tempMatrix.postRotate(patchRotation);
    tempMatrix.postTranslate(patchCenter.x, patchCenter.y);
    tempMatrix.postConcat(backgroundInverseMatrix);

    // fullPatchBitmap already has the cut-outs applied, so removed areas show the background.
    canvas.drawBitmap(fullPatchBitmap, tempMatrix, patchPaint);

    setImageBitmap(newBitmap);

    // Save data
    DocumentStorage.saveMixDrawing(getContext(), getPluginServices().getDocumentId(), paintBitmap);
    DocumentStorage.saveMixPatch(getContext(), getPluginServices().getDocumentId(), patchBitmap);
    DocumentStorage.saveMixBackgroundPath(getContext(), getPluginServices().getDocumentId(), imagePath);
    getPluginServices().setBackgroundTransform(backgroundOffset.x, backgroundOffset.y, imageScale);
    getPluginServices().setToolSize(toolSizePx);

    widthRatio = (float) backgroundBitmap.getWidth() / (float) patchBitmap.getWidth();
    heightRatio = (float) backgroundBitmap.getHeight() / (float) patchBitmap.getHeight();
    // Storing the scale relative to imageScale keeps the patch's size on the background when the
    // restored background has another screen scale.
    patchScaleRatio = patchScale / imageScale;

    touchPoint[0] = patchCenter.x;
    touchPoint[1] = patchCenter.y;
    // Patch centre in background pixels.
    backgroundInverseMatrix.mapPoints(touchPoint);

    offsetXRatio = touchPoint[0] / (float) backgroundBitmap.getWidth();
    offsetYRatio = touchPoint[1] / (float) backgroundBitmap.getHeight();
    // Converts the centre into a screen offset from the background centre, measured in on-screen
    // patch widths. For example, a 2000 px background at imageScale 0.5 with the centre at x 1500
    // gives (0.75 - 0.5) * 1000 = 250; an 800 px patch at scale 0.5 is 400 wide, giving 0.625.
    offsetXRatio =
        (offsetXRatio - 0.5f) * (backgroundBitmap.getWidth() * imageScale) / (patchBitmap.getWidth() * patchScale);
    offsetYRatio =
        (offsetYRatio - 0.5f) * (backgroundBitmap.getHeight() * imageScale) / (patchBitmap.getHeight() * patchScale);

    // Normalised into the range -180 to 180. For example, -30 gives (-30 + 360) % 360 = 330, then
    // 330 - 360 = -30; 540 gives 180, which is kept.
    rotationDegrees = (patchRotation % 360f + 360f) % 360f;
    if (rotationDegrees > 180) {
      rotationDegrees -= 360;
    }
  }

  // Update buttons according to mode
  private void updateButtons() {
    selectBackgroundButton.setChecked(mode == ToolMode.SELECT_BACKGROUND);
    clearButton.setChecked(mode == ToolMode.CLEAR);
    eraseButton.setChecked(mode == ToolMode.ERASE);
    restoreButton.setChecked(mode == ToolMode.RESTORE);
    moveButton.setChecked(mode == ToolMode.MOVE);

    // MOVE enables the handle, and recalcPatchRect puts up the selection rectangle. Every other
    // mode clears that rectangle and disables the handle.
    if (mode == ToolMode.MOVE) {
      hideSecondaryToolbar();
      recalcPatchRect();
      handle.setEnabled(true);
    } else if (mode == ToolMode.SELECT_BACKGROUND) {
      setSelectionPath(null);
      hideSecondaryToolbar();
      handle.setEnabled(false);
    } else {
      setSelectionPath(null);
      if (mode == ToolMode.CLEAR) {
        // The shared seek bar shows the chosen tool's stored value: a tolerance for CLEAR, while
        // ERASE and RESTORE share eraseOpacity.
        toolSeekBar.setProgress(clearOpacity);
        tipView.setText(getContext().getResources().getString(StringIds.mix_tolerance));
      } else {
        toolSeekBar.setProgress(eraseOpacity);
        tipView.setText(getContext().getResources().getString(StringIds.mix_opacity));
      }
      int minSize = getContext().getResources().getDimensionPixelSize(DimenIds.seek_toolbar_height);
      showSecondaryToolbar(secondaryToolbar, minSize);
      handle.setEnabled(false);
    }
  }

  @Override
  public void onStartTrackingTouch(ToolSeekBar seekBar) {
    if (mode == ToolMode.CLEAR) {
      setTip(formatPercent(clearOpacity));
    } else {
      setTip(formatPercent(eraseOpacity));
    }
  }

  @Override
  public void onProgressChanged(ToolSeekBar seekBar, int progress, boolean fromUser) {
    // Only changes flagged as coming from the user store a new value.
    if (fromUser) {
      if (mode == ToolMode.CLEAR) {
        clearOpacity = Math.round(MathUtil.mapRange(0f, 100f, progress, 5f, 100f));

        setTip(formatPercent(clearOpacity));
      } else {
        eraseOpacity = Math.round(MathUtil.mapRange(0f, 100f, progress, 5f, 100f));

        setTip(formatPercent(eraseOpacity));
      }
    }

    if (mode == ToolMode.ERASE || mode == ToolMode.RESTORE) {
      // Integer arithmetic: for example, 50 gives 50 * 255 / 100 = 127.
      restorePaint.setAlpha(eraseOpacity * 255 / 100);

      // redraw with the new opacity
      invalidate();
    }
  }

  @Override
  public void onStopTrackingTouch(ToolSeekBar seekBar) {
    setTip(null);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Rescales by the ratio of old to new width around the patch centre. Then the background and
    // the patch shift together, so the background centre returns to the screen centre and the
    // patch keeps its place on it.
    if (backgroundBitmap != null) {
      rescaleAndKeepPatchCenter((float) oldw / (float) w);
    }

    float shiftX = getScreenWidth() / 2 - backgroundOffset.x;
    float shiftY = getScreenHeight() / 2 - backgroundOffset.y;
    backgroundOffset.x += shiftX;
    backgroundOffset.y += shiftY;
    patchCenter.x += shiftX;
    patchCenter.y += shiftY;
    recalcBackgroundMatrix();
    recalcPatchRect();
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (backgroundBitmap == null) return;

    // Rebuilt on each frame, so offset and scale changes need no separate update.
    recalcBackgroundMatrix();
    canvas.drawBitmap(backgroundBitmap, backgroundMatrix, patchPaint);

    if (!maskDirty) {
      maskLayer();
    }

    drawPatch(canvas);
  }

  // Render mask bitmap to fullPatchBitmap
  private void maskLayer() {
    // The first step starts from opaque black. A DST_OUT draw of paintBitmap at 2x then clears
    // alpha wherever a cut-out lies. A stroke in progress either adds alpha back (RESTORE, at
    // restorePaint alpha) or removes more (ERASE, at eraseOpacity). The final SRC_IN draw takes
    // the patch colours wherever alpha remains, so it has to come last.
    maskDirty = true;
    fullPatchBitmap.eraseColor(0xFF000000);
    tempMatrix.reset();
    tempMatrix.postScale(2, 2);
    // Reset because earlier ERASE steps leave dstOutPaint at a lower alpha.
    dstOutPaint.setAlpha(255);
    fullPatchCanvas.drawBitmap(paintBitmap, tempMatrix, dstOutPaint);
    if (mode == ToolMode.RESTORE) {
      fullPatchCanvas.drawBitmap(maskBitmap, tempMatrix, restorePaint);
    } else if (mode == ToolMode.ERASE) {
      dstOutPaint.setAlpha(eraseOpacity * 255 / 100);
      fullPatchCanvas.drawBitmap(maskBitmap, tempMatrix, dstOutPaint);
    }
    // Identity matrix: fullPatchBitmap and patchBitmap have the same size.
    tempMatrix.reset();
    fullPatchCanvas.drawBitmap(patchBitmap, tempMatrix, srcInPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent me) {
    // Every touch goes to the gesture detector, which calls back into onSingleFingerTouchEvent,
    // onDrag or onScale.
    if (gestureDetector.onTouchEvent(me)) {
      return true;
    }
    return false;
  }

  @Override
  public boolean onSingleFingerTouchEvent(TransformGestureDetector detector, MotionEvent me) {
    int action = me.getActionMasked();
    float x = me.getX();
    float y = me.getY();

    if (action == MotionEvent.ACTION_DOWN) {
      scalingPatch = false;
      // A press inside the patch drags only the patch; a press elsewhere moves the patch and the
      // background together.
      if (mode == ToolMode.MOVE && isInsidePatchBox(x, y)) {
        dragging = true;
        scalingPatch = true;
        invalidate();
      } else if (mode == ToolMode.ERASE || mode == ToolMode.RESTORE) {
        // The spacing is a quarter of the half-size brush diameter in patch pixels, with a minimum
        // of 1. For example, brushSizePx 54 and patchScale 0.5 give 54 / 0.5 / 2 / 4 = 13.5.
        brushSpacing = Math.max(1, brushSizePx / patchScale / 2 / 4);
        maskBitmap.eraseColor(0x00000000);

        touchPoint[0] = me.getX();
        touchPoint[1] = me.getY();
        mapScreenPointToPatchBitmap();

        // The first dab uses a half-alpha stamp; the stamp is then remade at full alpha for the
        // rest of the stroke.
        createBrushHeadBitmap(true);
        // drawPoint also sets lastX and lastY, which drawTo starts from.
        drawPoint(touchPoint[0], touchPoint[1], true);
        createBrushHeadBitmap(false);
        openDrawingPreview((int) (brushSizePx * 1.5f), me.getX(), me.getY());
        invalidate();
      }

      lastTouch.x = x;
      lastTouch.y = y;

      return true;
    } else if (action == MotionEvent.ACTION_MOVE) {
      if (mode == ToolMode.MOVE) {
        // Moves within the 10 px edge margin are ignored and lastTouch is not updated, so the next
        // move inside the margin applies the whole distance at once.
        if (inScreen(x, y)) {
          float dx = x - lastTouch.x;
          float dy = y - lastTouch.y;
          patchCenter.x += dx;
          patchCenter.y += dy;

          if (!dragging) {
            backgroundOffset.x += dx;
            backgroundOffset.y += dy;
          }

          recalcPatchRect();

          lastTouch.x = x;
          lastTouch.y = y;

          invalidate();
        }
      } else if (mode == ToolMode.ERASE || mode == ToolMode.RESTORE) {
        // Batched historical samples are drawn first, so a fast stroke keeps every reported point.
        for (int i = 0; i < me.getHistorySize(); ++i) {
          touchPoint[0] = me.getHistoricalX(i);
          touchPoint[1] = me.getHistoricalY(i);
          mapScreenPointToPatchBitmap();
          drawTo(touchPoint[0], touchPoint[1]);
        }

        touchPoint[0] = me.getX();
        touchPoint[1] = me.getY();
        mapScreenPointToPatchBitmap();
        drawTo(touchPoint[0], touchPoint[1]);

        invalidate();
      }

      return true;
    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      dragging = false;

      if (mode == ToolMode.MOVE) {
        getPluginServices().reportInteraction();
        setChanged(true);
        invalidate();
      } else if (mode == ToolMode.ERASE || mode == ToolMode.RESTORE) {
        // On UP the stroke is merged into paintBitmap: ERASE adds it as a cut-out at restorePaint
        // alpha, and RESTORE removes it at eraseOpacity through DST_OUT. Because drawPoint left
        // maskDirty false, the next onDraw rebuilds the patch. A CANCEL drops the stroke instead.
        if (action == MotionEvent.ACTION_UP) {
          dstOutPaint.setAlpha(eraseOpacity * 255 / 100);
          if (mode == ToolMode.ERASE) {
            paintCanvas.drawBitmap(maskBitmap, 0, 0, restorePaint);
          } else {
            paintCanvas.drawBitmap(maskBitmap, 0, 0, dstOutPaint);
          }
          maskBitmap.eraseColor(0x00000000);
          saveUndoState(paintBitmap);
          setChanged(true);
        } else {
          closeDrawingPreview();
          maskBitmap.eraseColor(0x00000000);
          maskLayer();
        }
        brushHeadBitmap = null;
        invalidate();
      } else if (mode == ToolMode.CLEAR) {
        // Only UP starts a fill; the tap point is first mapped into patch pixels.
        if (action == MotionEvent.ACTION_UP) {
          touchPoint[0] = me.getX();
          touchPoint[1] = me.getY();
          mapScreenPointToPatchBitmap();
          floodFillPatch((int) touchPoint[0], (int) touchPoint[1]);
        }
      }

      return true;
    }

    return false;
  }

  @Override
  public void onDragStart(TransformGestureDetector detector, float contactX, float contactY) {
  }

  @Override
  public void onDrag(TransformGestureDetector detector, float dragX, float dragY) {
    // Moves the patch and the background together.
    backgroundOffset.x += dragX;
    backgroundOffset.y += dragY;
    patchCenter.x += dragX;
    patchCenter.y += dragY;
    recalcPatchRect();
    invalidate();
  }

  @Override
  public void onDragEnd(TransformGestureDetector detector) {
  }

  @Override
  public void onScaleStart(TransformGestureDetector detector) {
  }

  @Override
  public void onScale(TransformGestureDetector detector, float scaleFactor, float focusX,
      float focusY, float prevSpan) {
    // A pinch scales only the patch when the press began inside it in MOVE mode; otherwise it
    // zooms the background, with the patch following.
    if (scalingPatch) {
      applyPatchScale(scaleFactor);
    } else {
      recalcBackgroundMatrix();
      // The focus point in background pixels is taken before the zoom. After the zoom the same
      // screen point maps to another pixel, and the difference times the new imageScale is the
      // screen shift that brings the original pixel back under the fingers.
      float p1[] = {focusX, focusY};
      backgroundInverseMatrix.mapPoints(p1);
      rescaleAndKeepPatchCenter(scaleFactor);
      float p2[] = {focusX, focusY};
      backgroundInverseMatrix.mapPoints(p2);
      float dx = (p2[0] - p1[0]) * imageScale;
      float dy = (p2[1] - p1[1]) * imageScale;
      backgroundOffset.x += dx;
      backgroundOffset.y += dy;
      patchCenter.x += dx;
      patchCenter.y += dy;
    }
    recalcBackgroundMatrix();
    recalcPatchRect();
  }

  private void applyPatchScale(float scaleFactor) {
    float ns = patchScale * scaleFactor;
    // Shrinking stops once the smaller on-screen side would fall below handleSizePx, while growing
    // is always allowed. For example, a 1000x500 patch with handleSizePx 144 cannot go below scale
    // 0.288.
    if (Math.min(patchBitmap.getWidth() * ns, patchBitmap.getHeight() * ns) >= handleSizePx ||
        scaleFactor > 1) {
      patchScale = ns;
    }
  }

  @Override
  public void onScaleEnd(TransformGestureDetector detector) {
  }

  // hit test for tap on the patch.
  private boolean isInsidePatchBox(float x, float y) {
    return patchRect.contains(x, y);
  }

  private boolean inScreen(float x, float y) {
    // Keeps a 10 px margin from every screen edge.
    return x > 10 && y > 10 && x < getScreenWidth() - 10 && y < getScreenHeight() - 10;
  }

  private void floodFillPatch(final int x, final int y) {
    // Taps outside the patch bitmap are ignored.
    if (x < 0) return;
    if (x > patchBitmap.getWidth() - 1) return;

    if (y < 0) return;
    if (y > patchBitmap.getHeight() - 1) return;

    getPluginServices().showProgress();

    // The averaging window follows the patch width, so wide patches get the full 11x11 window.
    calculateCenterColor(x, y, patchBitmap.getWidth());
    final int fillColor =
        Color.argb(255, patchColor[0], patchColor[1], patchColor[2]);
    // Captured so the task works on the layers that existed at tap time.
    final Canvas fillCanvas = maskCanvas;
    final Bitmap fillMask = maskBitmap;
    final Bitmap fillPaint = paintBitmap;
    final Bitmap fillPatch = patchBitmap;

    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        if (!isStarted()) {
          return null;
        }

        Matrix fillMatrix = new Matrix();
        // Drawn at half size so the fill runs on the same grid as paintBitmap.
        fillMatrix.postScale(0.5f, 0.5f);
        fillCanvas.drawBitmap(fillPatch, fillMatrix, patchPaint);

        FloodFill f = new FloodFill(fillMask, fillColor, 0);
        // clearOpacity 5 gives tolerance 6, and 100 gives 38, since 38.33 is truncated.
        f.setTolerance((int) (clearOpacity / 3f + 5));
        f.fill(x / 2, y / 2);

        int w = fillMask.getWidth();
        int h = fillMask.getHeight();
        if (brushPixels == null || brushPixels.length != w * h) {
          brushPixels = new int[w * h];
          maskPixels = new int[w * h];
        }

        fillMask.getPixels(brushPixels, 0, w, 0, 0, w, h);
        fillPaint.getPixels(maskPixels, 0, w, 0, 0, w, h);

        // Each mask pixel still 0 after the fill becomes a cut-out in the paint layer; this
        // includes patch pixels that were transparent when drawn. Other pixels keep their paint
        // value.
        for (int i = 0; i < w * h; i++) {
          if (brushPixels[i] == 0) {
            maskPixels[i] = 0xFF000000;
          }
        }

        fillPaint.setPixels(maskPixels, 0, w, 0, 0, w, h);
        // Cleared so the next stroke or fill starts from an empty mask.
        fillMask.eraseColor(0);
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        if (getPluginServices() == null) {
          // detached from plugin already
          return;
        }

        getPluginServices().hideProgress();

        if (!isStarted()) {
          return;
        }

        // The fill becomes its own undo step, and the rebuilt patch shows the new cut-outs.
        saveUndoState(paintBitmap);
        setChanged(true);
        maskLayer();
        invalidate();
      }
    }.execute();
  }

  protected boolean sameColor() {
    // Inclusive per-channel test. For example, with a reference red of 100, a current red from 90
    // to 110 passes.
    return currentColor[0] >= patchColor[0] - colorTolerance[0]
        && currentColor[0] <= patchColor[0] + colorTolerance[0]
        && currentColor[1] >= patchColor[1] - colorTolerance[1]
        && currentColor[1] <= patchColor[1] + colorTolerance[1]
        && currentColor[2] >= patchColor[2] - colorTolerance[2]
        && currentColor[2] <= patchColor[2] + colorTolerance[2];
  }

  private void recalcBackgroundMatrix() {
    if (backgroundBitmap != null) {
      backgroundMatrix.reset();
      // The background centre is moved to the origin, scaled, then moved to backgroundOffset; the
      // inverse is kept for screen-to-background mapping.
      backgroundMatrix.postTranslate(-backgroundBitmap.getWidth() / 2,
          -backgroundBitmap.getHeight() / 2);
      backgroundMatrix.postScale(imageScale, imageScale);
      backgroundMatrix.postTranslate(backgroundOffset.x, backgroundOffset.y);

      backgroundMatrix.invert(backgroundInverseMatrix);
    }
  }

  private void recalcPatchRect() {
    if (patchBitmap == null) return;

    int w = patchBitmap.getWidth();
    float h = patchBitmap.getHeight();
    patchRect.set(0, 0, w, h);
    patchRect.setScale(patchScale);
    patchRect.setRotation(patchRotation);
    patchRect.setPosition(patchCenter.x - w / 2,
        patchCenter.y - h / 2);

    screenToPatchMatrix.reset();
    // This is the patch placement undone in reverse order: translate, unscale, unrotate, then move
    // the origin to the patch's middle pixel. A screen point at patchCenter maps to (width / 2,
    // height / 2).
    screenToPatchMatrix.postTranslate(-patchCenter.x, -patchCenter.y);
    screenToPatchMatrix.postScale(1f / patchScale, 1f / patchScale);
    screenToPatchMatrix.postRotate(-patchRotation);
    screenToPatchMatrix.postTranslate(patchBitmap.getWidth() / 2, patchBitmap.getHeight() / 2);

    // The handle sits on the patch's bottom-right corner.
    handle.setCenter(patchRect.getBottomRight());

    if (mode == ToolMode.MOVE) {
      setSelectionRect(new SelectionRect(patchRect));
    }
  }

  private void rescaleAndKeepPatchCenter(float scaleFactor) {
    // Patch centre in background pixels, taken before the zoom changes.
    float p1[] = {patchCenter.x, patchCenter.y};
    tempMatrix.reset();

    recalcBackgroundMatrix();
    backgroundInverseMatrix.mapPoints(p1);

    // The zoom range runs from a third of the fit scale (capped at 1) up to 16. For example, a fit
    // of 0.54 gives a minimum of 0.18.
    float minScale = Math.min(1, Math.min(
        (float) getScreenWidth() / (float) backgroundBitmap.getWidth(),
        (float) getScreenHeight() / (float) backgroundBitmap.getHeight()));
    float newImageScale =
        MathUtil.clamp(imageScale * scaleFactor, minScale / 3, 16);
    float ratio = newImageScale / imageScale;
    imageScale = newImageScale;
    // The patch is scaled by the clamped ratio, so its size relative to the background stays the
    // same.
    patchScale = patchScale * ratio;

    recalcBackgroundMatrix();

    // The same background point, mapped back to the screen with the new matrix, becomes the new
    // patch centre.
    backgroundMatrix.mapPoints(p1);

    patchCenter.set(p1[0], p1[1]);

    recalcPatchRect();
    invalidate();
  }

  private void recalcPatchScaleForHandle(float hx, float hy, float x, float y) {
    float xc = patchCenter.x;
    float yc = patchCenter.y;

    // s1 is the finger's distance from the centre and s2 is the handle's; the patch is scaled by
    // s2 / s1.
    float s1 = (float) Math.sqrt((x - xc) * (x - xc) + (y - yc) * (y - yc));
    float xc2 = patchCenter.x;
    float yc2 = patchCenter.y;
    float s2 = (float) Math.sqrt((hx - xc2) * (hx - xc2) + (hy - yc2) * (hy - yc2));

    applyPatchScale(s2 / s1);

    PointD t = new PointD(patchCenter.x + (float) patchBitmap.getWidth() * patchScale / 2,
        patchCenter.y);
    PointD r = new PointD(patchCenter.x + (float) patchBitmap.getWidth() * patchScale / 2,
        patchCenter.y + (float) patchBitmap.getHeight() * patchScale / 2);
    PointD v2 = new PointD(hx, hy);
    // angle1 is the corner angle of the unrotated patch, between the right-edge midpoint and the
    // bottom-right corner. angle2 runs from that rightward direction to the handle and is negated
    // above the centre. Their difference turns the corner toward the handle. For example, a square
    // patch gives angle1 45; a handle straight below gives angle2 90, so the rotation is 45.
    float angle1 = findAngle(t, r, patchCenter);
    float angle2 = findAngle(t, v2, patchCenter);
    if (hy < patchCenter.y) angle2 = -angle2;
    float angle = angle2 - angle1;

    patchRotation = angle;
  }

  private static float findAngle(PointD p1, PointD p2, PointD vertex) {
    // Law of cosines at the vertex; acos returns 0 to 180 degrees, so the result carries no sign.
    double AC = Math.sqrt(Math.pow(vertex.x - p1.x, 2) + Math.pow(vertex.y - p1.y, 2));
    double BC = Math.sqrt(Math.pow(vertex.x - p2.x, 2) + Math.pow(vertex.y - p2.y, 2));
    double AB = Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
    return (float) Math.toDegrees(Math.acos(((BC * BC) + (AC * AC) - (AB * AB)) / (BC * 2 * AC)));
  }

  private void mapScreenPointToPatchBitmap() {
    screenToPatchMatrix.mapPoints(touchPoint);
  }

  @Override
  public void onHandleMove(Handle handle, float startX, float startY, float x, float y) {
    recalcPatchScaleForHandle(handle.getCenterX(), handle.getCenterY(), x, y);
    recalcPatchRect();
    invalidate();
  }

  // Average color of the patch around (x, y)
  private void calculateCenterColor(int x, int y, int areaWidth) {
    // The window half-size is areaWidth / 10, clamped to 3-5; for example, areaWidth 40 gives 4
    // and a 9x9 window. Only pixels inside the bitmap count, and both callers pass an in-bounds
    // point, so count is at least 1.
    int sh = MathUtil.clampInt(areaWidth / 10, 3, 5);
    float sumR = 0;
    float sumG = 0;
    float sumB = 0;
    int count = 0;

    for (int dy = -sh; dy <= sh; ++dy) {
      int finalY = y + dy;
      if (finalY < 0 || finalY >= patchBitmap.getHeight()) continue;
      for (int dx = -sh; dx <= sh; ++dx) {
        int finalX = x + dx;
        if (finalX < 0 || finalX >= patchBitmap.getWidth()) continue;
        ++count;
        int p = patchBitmap.getPixel(finalX, finalY);
        // Alpha is ignored; only RGB is averaged.
        sumR += (p >>> 16) & 0xFF;
        sumG += (p >>> 8) & 0xFF;
        sumB += p & 0xFF;
      }
    }

    patchColor[0] = (int) (sumR / (float) count);
    patchColor[1] = (int) (sumG / (float) count);
    patchColor[2] = (int) (sumB / (float) count);
  }

  private void calculateCurrentColor(int pos) {
    // pos indexes the patch window that colorAround copies into patchPixels.
    int c = patchPixels[pos];
    currentColor[0] = (c >>> 16) & 0xFF;
    currentColor[1] = (c >>> 8) & 0xFF;
    currentColor[2] = c & 0xFF;
  }

  private int[] patchPixels;

  // Marks brush pixels in the half-size mask whose patch color is close to the center color
  private void colorAround(int x, int y) {
    if (x < 0 || y < 0 || x >= patchBitmap.getWidth() || y >= patchBitmap.getHeight()) return;
    // The patch window is three times the brush size in patch pixels, made odd. For example, 54 /
    // 0.5 * 3 = 324, which is even and becomes 325.
    int width = (int) (brushSizePx / patchScale * 3);
    int centerOffset = width % 2 == 0 ? 1 : 0;
    width = width + centerOffset;
    calculateCenterColor(x, y, width);
    int patchOffset = width / 2;
    // The mask window is half of that, made odd: 162 becomes 163, matching the half-size layers.
    int w = patchOffset;
    if (w % 2 == 0) ++w;

    int mx = x / 2;
    int my = y / 2;

    if (brushPixels == null || brushPixels.length != w * w) {
      brushPixels = new int[w * w];
      maskPixels = new int[w * w];
      patchPixels = new int[width * width];
    }

    int offset = w / 2;

    // A window that runs past the right or bottom edge is shortened. One that runs past the left
    // or top starts at 0, and startX or startY records the skipped columns or rows, so buffer
    // indexes stay aligned with dx and dy.
    int ox = mx - offset;
    int tw = w;
    int startX = 0;
    if (mx + offset >= maskBitmap.getWidth()) {
      tw = w - (mx + offset - maskBitmap.getWidth() + 1);
    } else if (ox < 0) {
      startX = - ox;
      ox = 0;
      tw = tw - startX;
    }

    int oy = my - offset;
    int th = w;
    int startY = 0;
    if (my + offset >= maskBitmap.getHeight()) {
      th = w - (my + offset - maskBitmap.getHeight() + 1);
    } else if (oy < 0) {
      startY = - oy;
      oy = 0;
      th = th - startY;
    }

    // The same clipping is applied to the full-size patch window.
    int px = x - patchOffset;
    int ptw = width;
    int startPx = 0;
    if (x + patchOffset >= patchBitmap.getWidth()) {
      ptw = width - (x + patchOffset - patchBitmap.getWidth() + 1);
    } else if (px < 0) {
      startPx = - px;
      px = 0;
      ptw = ptw - startPx;
    }

    int py = y - patchOffset;
    int pth = width;
    int startPy = 0;
    if (y + patchOffset >= patchBitmap.getHeight()) {
      pth = width - (y + patchOffset - patchBitmap.getHeight() + 1);
    } else if (py < 0) {
      startPy = - py;
      py = 0;
      pth = pth - startPy;
    }

    try {
      maskBitmap.getPixels(brushPixels, 0, w, ox, oy, tw, th);
      paintBitmap.getPixels(maskPixels, 0, w, ox, oy, tw, th);
      patchBitmap.getPixels(patchPixels, 0, width, px, py, ptw, pth);

      // Only mask pixels inside a circle of radius offset are tested.
      int rr = offset * offset;
      for (int dy = -offset; dy <= offset; ++dy) {
        int finalY = my + dy;
        if (finalY < 0 || finalY >= maskBitmap.getHeight()) continue;
        for (int dx = -offset; dx <= offset; ++dx) {
          int finalX = mx + dx;
          if (finalX < 0 || finalX >= maskBitmap.getWidth()) continue;
          if (dx * dx + dy * dy > rr) continue;
          int m = (dx + offset - startX) + w * (dy + offset - startY);
          // Pixels the brush did not touch, or that are already cut out, are skipped.
          if (brushPixels[m] == 0) continue;
          if (maskPixels[m] == 0xFF000000) continue;

          // Each mask pixel stands for the patch pixel at 2 * dx, 2 * dy from the centre. If that
          // pixel's colour is close to the centre average, the mask pixel is made fully opaque.
          calculateCurrentColor((2 * dx + patchOffset - startPx) + width * (2 * dy + patchOffset - startPy));
          if (sameColor()) {
            brushPixels[m] = 0xFF000000;
          }
        }
      }

      // Only the clipped window is written back to the mask.
      maskBitmap.setPixels(brushPixels, 0, w, ox, oy, tw, th);
    } catch (Exception e) {
      ReporterHolder.getReporter().reportException(e);
    }
  }

  private boolean drawTo(float x, float y) {
    float dx = x - lastX;
    float dy = y - lastY;

    // Moves shorter than brushSpacing are dropped without changing lastX, so they add up until a
    // stamp is due.
    if (dx * dx + dy * dy < brushSpacing * brushSpacing) return false;

    // For example, spacing 2 and distance 7 give (int)(3.5 + 0.5) = 4 stamps 1.75 apart, the last
    // one landing on (x, y).
    int brushCount = (int) (Math.sqrt(dx * dx + dy * dy) / brushSpacing + 0.5);
    dx /= (float) brushCount;
    dy /= (float) brushCount;

    for (int i = 0; i < brushCount; ++i) {
      float newX = lastX + dx;
      float newY = lastY + dy;
      // The colour test runs on every other stamp.
      drawPoint(newX, newY,  i % 2 == 0);
    }

    return true;
  }

  private void createBrushHeadBitmap(boolean preview) {
    // A preview stamp is half transparent.
    brush.setColor(
        ThemeUtils.withAlpha(0xFF000000, preview ? 128 : 255));
    // The brush diameter in patch pixels, halved for the half-size mask and given relative to
    // getImageWidth.
    brush.setRadius(
        brushSizePx / getImageWidth() / patchScale / 2);

    brushHeadBitmap = brushRenderer.createBrushBitmap(brush);
  }

  private void drawPoint(float x, float y, boolean color) {
    // Coordinates are halved because the mask is half size.
    brushRenderer.drawBrush(maskBitmap, maskCanvas, x / 2f, y / 2f, brush, brushHeadBitmap);
    // In ERASE, a flagged dab also marks nearby pixels whose colour is close to the local average.
    if (mode == ToolMode.ERASE && color) {
      colorAround((int) x, (int) y);
    }
    // Makes onDraw rebuild fullPatchBitmap with this stamp.
    maskDirty = false;
    lastX = x;
    lastY = y;
  }

  private void drawPatch(Canvas canvas) {
    tempMatrix.reset();
    // Same placement as drawBeforeImage; fullPatchBitmap has the patch's size.
    tempMatrix.postTranslate(-fullPatchBitmap.getWidth() / 2, -fullPatchBitmap.getHeight() / 2);
    tempMatrix.postScale(patchScale, patchScale);
    tempMatrix.postRotate(patchRotation);
    tempMatrix.postTranslate(patchCenter.x, patchCenter.y);

    // The patch is drawn translucent while the patch or its handle is dragged, so the background
    // shows through.
    Paint p = dragging || handle.isDragging() ? patchPaintAlpha : patchPaint;

    canvas.drawBitmap(fullPatchBitmap, tempMatrix, p);

    blurBackground(canvas);
  }

  private void blurBackground(Canvas canvas) {
    // Background bounds in screen coordinates.
    backgroundRect.set(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
    backgroundMatrix.mapRect(backgroundRect);

    // No overlay is drawn when all four patch corners lie on the background.
    if (backgroundRect.contains(patchRect.getTopLeft().x,
                patchRect.getTopLeft().y)
        && backgroundRect.contains(patchRect.getTopRight().x,
                patchRect.getTopRight().y)
        && backgroundRect.contains(patchRect.getBottomRight().x,
            patchRect.getBottomRight().y)
        && backgroundRect.contains(patchRect.getBottomLeft().x,
            patchRect.getBottomLeft().y)) {
      return;
    }

    float x1 = 0;
    float y1 = 0;
    float x2 = getScreenWidth();
    float y2 = getScreenHeight();
    // The top and bottom bands span the full width; the left and right bands fill only the height
    // between them, so no area is drawn twice at alpha 192.
    if (backgroundRect.top > y1) {
      canvas.drawRect(x1, y1, x2, backgroundRect.top, blurPaint);
      y1 = backgroundRect.top;
    }

    if (backgroundRect.bottom < y2) {
      canvas.drawRect(x1, backgroundRect.bottom, x2, y2, blurPaint);
      y2 = backgroundRect.bottom;
    }

    if (backgroundRect.left > x1) {
      canvas.drawRect(x1, y1, backgroundRect.left, y2, blurPaint);
    }
    if (backgroundRect.right < x2) {
      canvas.drawRect(backgroundRect.right, y1, x2, y2, blurPaint);
    }
  }
}
