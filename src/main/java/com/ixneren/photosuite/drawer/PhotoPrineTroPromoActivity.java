/*
 * Plays a looping promo movie for another app, with an install button that opens its store page.
 * Recent images load on a background task, and once both the images and the player's layout are
 * ready, buildScript chains five timed scenes into a TimelineBuilder and hands it to the player.
 * The collage scenes render real collages of the loaded images through the shared renderer and
 * registries, then cut them into clips that fly in and out. onFrameDrawn highlights the install
 * button during a window stored by titleScene, and onResume closes the activity with RESULT_OK
 * once the promoted app is installed.
 */
package com.ixneren.photosuite.drawer;

import app.tasks.RecentImagesLoader;
import app.tasks.RecentImagesLoader.ImageItem;
import app.tasks.RecentImagesLoader.ImageItem.ImageCategory;
import app.tasks.RecentImagesLoader.ImagesLoadedListener;

import res.Drawables;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import collage.BackgroundRegistry;
import collage.CollageRenderer;
import collage.LayoutRegistry;
import collage.ShapeRegistry;
import collagestyle.BackgroundTexture;
import collagestyle.Shape;

import com.ixneren.common.android.AdPlacement;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.CyclicInterpolator;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.prinetro.model.Background;
import com.ixneren.common.android.prinetro.model.Collage;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.AnimatedLayer;
import com.ixneren.common.android.video.BitmapSource;
import com.ixneren.common.android.video.CroppedSource;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.MoviePlayerView;
import com.ixneren.common.android.video.TextOverlay;
import com.ixneren.common.android.video.TimelineBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoPrineTroPromoActivity extends Activity implements MoviePlayerView.PlayStateListener, MoviePlayerView.OnDrawFrameListener, ImagesLoadedListener {
  private static final IxnerenAppInfo appInfo = IxnerenAppInfo.COLLAGE_MAKER;
  /**
   * Last highlight state applied, so the button background is only reset when the state flips.
   */
  private boolean highlighted;
  private View backgroundView;
  private MoviePlayerView moviePlayerView;
  private static final String SOURCE = "source";

  private AdPlacement source;
  /**
   * Non-null while a load is running; the layout listener treats null as "loading already
   * finished".
   */
  private RecentImagesLoader loadTask;
  /**
   * Set once loading completes, so onStart does not start another load after a stop.
   */
  private boolean imagesLoaded;
  private List<ImageItem> pickedImages;
  /**
   * Highlight window in timeline time, filled by titleScene and read by onFrameDrawn.
   */
  private int highlightStart;
  private int highlightEnd;

  private CollageRenderer renderer;
  LayoutRegistry layouts;
  ShapeRegistry shapes;
  BackgroundRegistry backgrounds;


  /**
   * Creating the registry subclasses runs their static blocks, which registers the layouts, shapes
   * and textures before any scene looks them up by name.
   */
  public PhotoPrineTroPromoActivity() {
    renderer = new CollageRenderer();
    layouts = new CollageLayouts();
    shapes = new ShapeStyles();
    backgrounds = new CollageBackgrounds();
    highlighted = false;
    pickedImages = new ArrayList<ImageItem>();
  }

  /**
   * Fills the collage's holes with picked images, renders it once, then animates one cropped clip
   * per rect: each flies in from outside for 800 ms, the whole bitmap holds for 1700 ms, and the
   * clips fly back out for 500 ms, giving the returned 3000 ms.
   */
  private int renderCollageScene(TimelineBuilder b,int t0, Collage collage, List<RectF> rects) {

    List<ImageItem> images = new ArrayList<ImageItem>();

    // The hole count comes from the registered layout, not from rects, so both must agree.
    int numHoles = layouts.getLayout(collage.getLayoutId()).getHoles().size();
    if (pickedImages.size() > 0) {
      // With enough images a shuffled copy is used and only the first numHoles are placed; with
      // fewer, the whole list repeats, e.g. 2 images and 4 holes give a, b, a, b.
      if (pickedImages.size() >= numHoles) {
        images.addAll(pickedImages);
        Collections.shuffle(images);
      } else {
        while (images.size() < numHoles) {
          images.addAll(pickedImages);
        }
      }
    }

    // Requires a non-empty pickedImages, which buildScript guarantees by returning early.
    for (int i = 0; i < numHoles; ++i) {
      ImageItem ii = images.get(i);
      Image image = new Image(0, ii.getPath(), null, 0.5f, 0.5f, 0, false, 0,0);
      float rotate = ii.getOrientation();
      // The image's orientation is used both as its natural rotation and its current one.
      image.setNaturalRotate(rotate);
      image.setRotate(rotate);
      collage.addImageInHole(image);
    }

    // Rendered at the player's pixel width, so the player must already be laid out.
    Bitmap bitmap = renderer.renderBitmap(this, collage, moviePlayerView.getWidth(), Color.BLACK, null, layouts, shapes,
        null, backgrounds, null, null);
    BitmapSource bs = new BitmapSource(bitmap);

    List<HoleClip> holeClips = new ArrayList<HoleClip>();
    // Each rect is a hole area given as fractions of the rendered bitmap; every clip is cropped
    // from the same bitmap.
    for (RectF rect : rects) {
      holeClips.add(new HoleClip(bs, rect));
    }


    for (HoleClip holeClip : holeClips) {
      // Offsets are scaled by 0.94 to match the full layer's width of 0.94. For rect (0, 0, 0.5,
      // 0.5): dx = -0.235, so x0 = 0.265, and the start x1 = 0.5 - 0.705 = -0.205, off the left
      // edge.
      float dx = (holeClip.centerX - 0.5f) * 0.94f;
      float dy = (holeClip.centerY - 0.5f) * 0.94f;

      float x0 = 0.5f + dx;
      float y0 = 0.5f + dy;

      float x1 = 0.5f + dx * 3;
      float y1 = 0.5f + dy * 3;


      // Flies from three times the offset to its resting place while decelerating.
      AnimatedLayer l1 = b.addLayer(holeClip.clip, t0, 800);
      l1.setWidth(holeClip.size * 0.94f);
      l1.animatePositionWithInterpolator(x1, y1, x0, y0, decelerateInterpolator);
      l1.animateOpacity(0.3f, 1.5f);


      // Leaves from the same resting place at t0 + 2500, accelerating outward.
      AnimatedLayer l2 = b.addLayer(holeClip.clip, t0 + 2500, 500);
      l2.setWidth(holeClip.size * 0.94f);
      l2.animatePositionWithInterpolator(x0, y0, x1, y1, accelerateInterpolator);
      l2.animateOpacity(1.5f, 0.2f);
    }

    // The uncropped collage covers the gap between the fly-in and fly-out, at the same 0.94 width,
    // so the clips line up with it.
    AnimatedLayer l = b.addLayer(bs, t0 + 800, 1700);
    l.setWidth(0.94f);
    l.setPosition(0.5f, 0.5f);

    return 3000;

  }

  private int rectCollageScene(TimelineBuilder b, int t0) {
    Collage collage = new Collage("rect_3_uub");

    Shape shape = shapes.getShape("rect2");
    BackgroundTexture background = backgrounds.getTexture(this, "denim");
    collage.setBackground(new Background(shape.getName(), background.getName()));
    // The collage area shrinks by the shape's border factor.
    collage.setAreaShrinkFactor(1 - shape.getBorderFactor());
    List<RectF> holes = new ArrayList<RectF>();
    // Three unit-fraction areas of the bitmap, one clip per area, in this order.
    holes.add(new RectF(0, 0, 0.5F, 0.5F));
    holes.add(new RectF(0.5F, 0, 1, 0.5F));
    holes.add(new RectF(0, 0.5F, 1, 1));


    return renderCollageScene(b, t0, collage, holes);
  }

  private int heartsCollageScene(TimelineBuilder b, int t0) {
    Collage collage = new Collage("rect_4_unevenv");

    Shape shape = shapes.getShape("rrect2");
    BackgroundTexture background = backgrounds.getTexture(this, "hearts2");
    collage.setBackground(new Background(shape.getName(), background.getName()));
    collage.setAreaShrinkFactor(1 - shape.getBorderFactor());
    // Margin and corner rounding also apply to the rendered hearts collage.
    collage.setMarginFactor(0.15F);
    collage.setRoundCornerFactor(0.5F);

    List<RectF> holes = new ArrayList<RectF>();
    // Four areas with uneven heights, 0.6/0.4 on the left and 0.4/0.6 on the right.
    holes.add(new RectF(0, 0, 0.5F, 0.6F));
    holes.add(new RectF(0.5F, 0, 1, 0.4F));
    holes.add(new RectF(0, 0.6F, 0.5F, 1));
    holes.add(new RectF(0.5F, 0.4F, 1, 1));


    return renderCollageScene(b, t0, collage, holes);
  }

  private int titleScene(TimelineBuilder b, int t0) {
    AnimatedLayer l;

    int start = t0;

    // Logo grows from 0.1 to 0.3 width while making two full turns and fading in over 1200 ms.
    l = b.addDrawableLayer(Drawables.promoLogo, start, 1200);
    l.animateWidth(0.1F, 0.3F);
    l.animateRotation(0,720);
    l.animateOpacity(0,1);
    l.setPosition(0.5F, 0.35F);

    start += 1200;

    // It then rises from y 0.35 to 0.25 and widens to 0.4 over 400 ms, then holds for the
    // remaining 1400 ms to t0 + 3000.
    l = b.addDrawableLayer(Drawables.promoLogo, start, 400);
    l.animateWidth(0.3F, 0.4F);
    l.animatePosition(0.5F, 0.35F,0.5F, 0.25F);

    l = b.addDrawableLayer(Drawables.promoLogo, start + 400, 1400);
    l.setWidth(0.4F);
    l.setPosition(0.5F,0.25F);


    TextOverlay tapumTextTitle = new TextOverlay(getResources().getString(StringIds.promoTitle), 1, 0.12F);
    tapumTextTitle.setOutlineWidth(0.07F);
    tapumTextTitle.setOutlineColor(Color.TRANSPARENT);
    // The title fades in during the logo's spin and holds until t0 + 3000.
    l = b.addLayer(tapumTextTitle, t0, 1200);
    l.setWidth(1);
    l.setPosition(0.5F, 0.55F);
    l.animateOpacity(0,1);

    l = b.addLayer(tapumTextTitle, start, 1800);
    l.setWidth(1);
    l.setPosition(0.5F, 0.55F);

    TextOverlay tapumTextSubtitle = new TextOverlay(getResources().getString(StringIds.promoSubtitle), 0.4F, 0.12F);
    tapumTextSubtitle.setOutlineWidth(0.1F);
    tapumTextSubtitle.setOutlineColor(0xFFBA1CA9);

    l = b.addLayer(tapumTextSubtitle, t0, 1200);
    l.setWidth(0.4F);
    // The subtitle slides in from x 1.5, off the right edge, to the center, decelerating.
    l.animatePositionWithInterpolator(1.5F, 0.7F,0.5F, 0.7F,new DecelerateInterpolator());

    l = b.addLayer(tapumTextSubtitle, start, 1800);
    l.setWidth(0.4F);
    l.setPosition(0.5F, 0.7F);

    // d = 1500 ms, the time the badge fades in before it wiggles.
    int d = (int) (2500 * 0.6F);
    l = b.addDrawableLayer(Drawables.promoBadge, t0, d);
    l.setWidth(0.15F);
    l.setPosition(0.7F, 0.88F);
    l.animateOpacity(0,1);

    // A ±500 ms window around the wiggle start, i.e. t0 + 1000 to t0 + 2000, while the install
    // button is shown highlighted.
    highlightStart = t0 + d - 500;
    highlightEnd = t0 + d + 500;

    l = b.addDrawableLayer(Drawables.promoBadge, t0 + d, 500);
    l.setWidth(0.15F);
    CyclicInterpolator interp;
    // The same cyclic interpolator drives both the position shift and the rotation, so they wiggle
    // in step.
    l.animatePositionWithInterpolator(0.7F, 0.88F, 0.74F, 0.92F, interp = new CyclicInterpolator(3));
    l.animateRotationWithInterpolator(0,20, interp);

    // Holds for 2500 - d = 1000 ms, so the badge also ends at t0 + 3000.
    l = b.addDrawableLayer(Drawables.promoBadge, t0 + d + 500, 2500 - d);
    l.setWidth(0.15F);
    l.setPosition(0.7F, 0.88F);

    return 3000;
  }

  /**
   * Five feature captions slide in one after another and all leave together; the returned length
   * is 3350 + 250 = 3600 ms.
   */
  private int captionsScene(TimelineBuilder b, int t0) {
    int captionId[] = {
        StringIds.promoFeature1,
        StringIds.promoFeature2,
        StringIds.promoFeature3,
        StringIds.promoFeature4,
        StringIds.promoFeature5
    };

    int dt = 670;
    // t1 = t0 + 5 × 670, the moment all captions exit at once.
    int t1  = t0 + 3350;
    int dtFadeIn = (int) (dt * 0.3F);
    // h = 0.14, so the five rows fill 0.7 of the height.
    float h = 0.7F / captionId.length;
    for (int i = 0; i < captionId.length; ++i) {
      int t = t0 + dt * i;
      int id = captionId[i];

      // Rows are centered vertically: for i = 0, yp = 0.15 + 0.07 = 0.22, and for i = 4, yp =
      // 0.78.
      float yp = (1 - h * captionId.length)/2 + h * (i + 0.5F);

      TextOverlay tapumTextSubtitle = new TextOverlay(getString(id), 1, h);
      tapumTextSubtitle.setOutlineWidth(0.07F);
      AnimatedLayer l = b.addLayer(tapumTextSubtitle, t, dtFadeIn);
      l.setWidth(1);
      l.animatePosition(1.5f, yp,0.5f, yp);

      // Holds from the end of the slide until t1. For the last caption that is 3350 - 2680 - 201 =
      // 469 ms.
      l = b.addLayer(tapumTextSubtitle, t + dtFadeIn, t1 - t - dtFadeIn);
      l.setWidth(1);
      l.setPosition(0.5F, yp);

      l = b.addLayer(tapumTextSubtitle, t1, 250);
      l.setWidth(1);
      // Exits past the left edge to x = -2 in 250 ms.
      l.animatePosition(0.5f, yp,-2, yp);
    }


    return t1 + 250 - t0;
  }

  private int introScene(TimelineBuilder b, int t0) {
    TextOverlay tapumTextTitle = new TextOverlay(getResources().getString(StringIds.promoTitle), 1, 0.12F);
    tapumTextTitle.setOutlineWidth(0.07F);
    tapumTextTitle.setOutlineColor(Color.BLACK);
    // Nothing from this scene shows during its first 400 ms.
    AnimatedLayer l = b.addLayer(tapumTextTitle, t0 + 400, 1000);
    l.setWidth(1);
    l.setPosition(0.5F, 0.55F);

    l = b.addLayer(tapumTextTitle, t0 + 1400, 1400);
    l.setWidth(1);
    // After holding for 1000 ms, the title accelerates up and off the top over 1400 ms.
    l.animatePositionWithInterpolator(0.5F, 0.55F,0.5F, -0.39999998F, new AccelerateInterpolator());

    TextOverlay tapumTextSubtitle = new TextOverlay(getResources().getString(StringIds.promoIntroSubtitle), 0.8F, 0.14F);
    tapumTextSubtitle.setOutlineWidth(0.045F);
    tapumTextSubtitle.setOutlineColor(Color.BLACK);

    l = b.addLayer(tapumTextSubtitle, t0 + 400, 1000);
    l.animateWidth(0.9F, 1.0F);
    l.setPosition(0.5F, 0.75F);

    l = b.addLayer(tapumTextSubtitle, t0 + 1400, 1400);
    l.setWidth(1);
    l.animatePositionWithInterpolator(0.5F, 0.75F,0.5F, -0.14999998F, new AccelerateInterpolator());

    // Matches the last layers' end, 1400 + 1400 ms.
    return 2800;
  }

  /**
   * Runs only when there are picked images, since the collage scenes index into them; with none,
   * no script is set.
   */
  private void buildScript() {
    if (pickedImages.isEmpty()) {
      return;
    }
    TimelineBuilder b = new TimelineBuilder();

    int t = 0;
    // Each scene returns its length, so the next starts where the last ended: 2800 + 3000 + 3000 +
    // 3600 + 3000 ms.
    t += introScene(b, t);
    t += rectCollageScene(b, t);
    t += heartsCollageScene(b, t);
    t += captionsScene(b, t);
    t += titleScene(b, t);

    moviePlayerView.setScript(b);
  }

  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
  private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();

  @Override
  public void onPlaybackResumed(MoviePlayerView player) {
  }

  @Override
  public void onFinish(MoviePlayerView player) {
    // Restarting on finish makes the promo loop.
    moviePlayerView.replay();
  }

  @Override
  public void onSeekEnd(MoviePlayerView player, int f) {
  }

  @Override
  public void onPlaybackPaused(MoviePlayerView player, int f) {
  }

  @Override
  public void onPlaybackStarted(MoviePlayerView player) {
  }

  @Override
  public void onImagesLoaded(List<ImageItem> images) {
    // With no recent images, the two bundled sample photos are written as JPEGs to the app's
    // external files directory and used instead. A failure to write one just skips that sample.
    if (images.isEmpty()) {
      Bitmap bitmap= BitmapFactory.decodeResource(getResources(), Drawables.samplePhoto1);
      String filePath = new File(getExternalFilesDir(null), "pcmpromo1").getPath();
      try {
        FileOutputStream out = new FileOutputStream(new File(filePath));
        try {
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
          out.flush();
        } finally {
          out.close();
        }
        pickedImages.add(new ImageItem(0L, filePath));
      } catch (Throwable ignored) {}

      bitmap= BitmapFactory.decodeResource(getResources(), Drawables.samplePhoto2);
      filePath = new File(getExternalFilesDir(null), "pcmpromo2").getPath();
      try {
        FileOutputStream out = new FileOutputStream(new File(filePath));
        try {
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
          out.flush();
        } finally {
          out.close();
        }
        pickedImages.add(new ImageItem(0L, filePath));
      } catch (Throwable ignored) {}
    } else {
      // Keeps every image not in the Other category, then tops up with Other images in list order
      // until there are 8. Non-Other images alone may already exceed 8.
      pickedImages.clear();
      for (ImageItem ii: images) {
        if (ii.getCategory() != ImageCategory.Other) {
          pickedImages.add(ii);
        }
      }
      for (int i = 0; i < images.size() && pickedImages.size() < 8; ++i) {
        ImageItem ii = images.get(i);
        if (ii.getCategory() == ImageCategory.Other) {
          pickedImages.add(ii);
        }
      }
    }
    // Clearing loadTask tells the layout listener that images are ready.
    loadTask = null;
    imagesLoaded = true;

    // If the player has no width yet, the global layout listener builds the script once layout
    // happens.
    if (moviePlayerView.getWidth() > 0) {
      buildScript();
      moviePlayerView.replay();
    }
  }

  @Override
  public void onFrameDrawn(MoviePlayerView player, int currentFrame) {
    // currentFrame is compared with the timeline times stored by titleScene.
    boolean shouldBeHighlighted = (currentFrame >= highlightStart) && (currentFrame < highlightEnd);
    if (shouldBeHighlighted != highlighted) {
      highlighted = shouldBeHighlighted;
      backgroundView.setBackgroundResource(shouldBeHighlighted ? Drawables.installButtonHighlighted : Drawables.installButtonNormal);
    }
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activityPhotoPrineTroPromo);

    // Defaults to the drawer placement unless the intent carries a "source" extra naming another
    // one.
    source = AdPlacement.PHOTOSUITE_DRAWER;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      String sourceName = extras.getString(SOURCE);
      if (sourceName != null) {
        source= AdPlacement.fromName(sourceName);
      }
    }

    findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });


    backgroundView =  findViewById(ViewIds.installButton);
    backgroundView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        openAppStore();
      }
    });

    String packageName = AppInfo.getPackageName(this);
    // Started here, so onStart, which follows onCreate, sees a running task and does not start a
    // second one.
    loadTask = new RecentImagesLoader(this, false, this);
    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packageName);

    moviePlayerView = (MoviePlayerView) findViewById(ViewIds.moviePlayer);
    moviePlayerView.setBackgroundColor(0);

    moviePlayerView.setOnPlayStateChangeListener(this);
    moviePlayerView.setOnDrawFrameListener(this);
    moviePlayerView.setPauseEnabled(false);
    moviePlayerView.setShowTimeLine(false);
    moviePlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Removed at once, so the script is built at most once from this listener.
        moviePlayerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        // Whichever finishes last, loading or layout, builds the script and starts playback.
        if (loadTask == null) { // otherwise this is called from onImagesLoaded
          buildScript();
          moviePlayerView.replay();
        }
      }
    });

  }

  @Override
  protected void onPause() {
    super.onPause();
    moviePlayerView.pause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Returning from the store with the app installed ends the promo with RESULT_OK; otherwise
    // playback restarts from the beginning.
    if (AppInfo.isAppInstalled(this, appInfo.getPackageName())) {
      setResult(RESULT_OK);
      finish();
    } else {
      moviePlayerView.pause();
      moviePlayerView.replay();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Restarts a load that onStop cancelled before images arrived.
    if (loadTask == null && !imagesLoaded) {
      loadTask = new RecentImagesLoader(this, false, this);
      loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppInfo.getPackageName(this));
    }
    AnalyticsHolder.getInstance().onActivityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (loadTask != null) {
      // The cancelled task is dropped so its listener no longer counts as pending.
      loadTask.cancel(true);
      loadTask = null;
    }

    AnalyticsHolder.getInstance().onActivityStop(this);
  }

  private void openAppStore() {
    AppInfo.launchStorePage(this, source, appInfo.getPackageName());
  }


  /**
   * A crop of the rendered collage bitmap to one hole's unit-fraction rect. Its center and width
   * drive the fly-in offsets and layer size.
   */
  class HoleClip {
    private CroppedSource clip;
    private float centerX;
    private float centerY;
    private float size;

    public HoleClip(MediaSource bs, RectF hole)  {
      this.clip = new CroppedSource(bs, hole.left, hole.top, hole.right, hole.bottom);
      centerX = hole.centerX();
      centerY = hole.centerY();
      size = hole.width();
    }
  }
}
