/*
 * Implements an Android view for interactively editing one slide: it draws a background bitmap and
 * layered top images inside a letterboxed slide frame, and turns touches into selection,
 * move/scale/rotate, crop and pan-and-zoom edits on the Slide returned by slide.clone(). setSlide
 * starts the flow by computing imageRect and submitting an ImageLoadTask to a two-thread executor,
 * which decodes the background, fills the shared bitmapCache and posts results back to the UI
 * thread. onTouchEvent feeds a RotationScaleGestureDetector; drawContent previews its live
 * transform and onGestureEnd writes it into the model's ratio fields. Hit testing uses a
 * quarter-size mask bitmap where each top image is painted in its own color, repainted whenever
 * maskDirty is set. A circular handle animates to the selected image and opens a SlideEditOverlay
 * of context options, and a crop session hands drawing and touch to a SlideEditTool until
 * finishCropEdit.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ImageSizes;
import com.ixneren.common.android.PathData;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.RotationScaleGestureDetector;
import com.ixneren.common.android.ScaleSmoother;
import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.ZoomAnimation;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.slideshow.model.Slide;

import app.util.FileUtils;
import geometry.FloatMath;
import geometry.Interpolation;
import geometry.Point2;
import app.content.ContentRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A view that allows interactive editing of a slide.
 */
public class SlideEditView extends View implements RotationScaleGestureDetector.OnGestureListener{
	/**
	 * Indexed by position in the top-image list; findImageAt maps a mask pixel back to that index,
	 * so only the first 128 top images can be hit-tested.
	 */
	private static final int[] topImageColors = new int[128]; // colors for drawing mask for 128 top images

	static {
		// Blue steps fastest in the loops, so the first colors are 0xff0000ff, 0xff0000cc and
		// 0xff000066. Sorted, the levels are 51 apart, far more than the tolerance of 8 used in
		// findImageAt, so no two palette entries can be confused.
		int[] levels = {0, 255, 204, 102, 51, 153};
		int colorIndex = 0;
		fill:
		for (int r=0;r<6;r++) {
			for (int g=0;g<6;g++) {
				for (int b=0;b<6;b++) {
					// Black is left out because the mask is filled black and findImageAt treats
					// near-black as no image. That leaves 6*6*6-1 = 215 candidates, so the labeled
					// break stops after the first 128.
					if (r==0&&g==0&&b==0) { //skip black
						continue;
					}
					int color = 0xff000000 | levels[r] << 16 | levels[g] << 8 | levels[b];
					topImageColors[colorIndex++] = color;
					if (colorIndex >= topImageColors.length) {
					    break fill;
					}
				}
			}
		}
	}

	/**
	 * onContextOption tells options apart by reference (==), so the option lists must hold these
	 * same instances.
	 */
	private final static SlideEditOverlay.Item deleteOption=new SlideEditOverlay.Item(Shapes.EffectResources.deleteIcon, Shapes.ResourceIds.delete);
	private final static SlideEditOverlay.Item mirrorOption = new SlideEditOverlay.Item(Shapes.EffectResources.mirrorIcon, Shapes.ResourceIds.mirror);
	private final static SlideEditOverlay.Item selectOption = new SlideEditOverlay.Item(Shapes.EffectResources.selectIcon, Shapes.ResourceIds.select);
    private final static SlideEditOverlay.Item textOption = new SlideEditOverlay.Item(Shapes.EffectResources.textIcon, Shapes.ResourceIds.text);
    private final static SlideEditOverlay.Item cropOption = new SlideEditOverlay.Item(Shapes.EffectResources.cropIcon, Shapes.ResourceIds.crop);

    /**
     * Context options when in top image mode
     */
    private static final List imageContextOptions; 
    static {
    	// Offered by onImageTapped for top images of type 1 or 4, the types addSticker creates.
    	imageContextOptions = new ArrayList();
    	imageContextOptions.add(deleteOption);
    	imageContextOptions.add(mirrorOption);
    }
    private static final List textContextOptions;
    static {
        // Offered by onImageTapped for top images of type 0.
        textContextOptions = new ArrayList();
        textContextOptions.add(deleteOption);
        textContextOptions.add(mirrorOption);
        textContextOptions.add(cropOption);
        textContextOptions.add(selectOption);
    }
    private static final List videoContextOptions;
    static {
        // Offered for top images of type 2, the type addText creates; textOption reopens the text
        // editor.
        videoContextOptions = new ArrayList();
        videoContextOptions.add(deleteOption);
        videoContextOptions.add(textOption);
    }
        
    /**
     * Callbacks from the editor to its host, registered through setSlideEditViewListener.
     */
    interface SlideEditViewListener {
    	void onBackgroundGestureEnd();
    	/**
    	 * Called when the select context option is chosen for a top image
    	 * @param index the index of the selected top image
    	 */
    	void onSelectionChanged(int index);
    	void onTouchDown();
        void onTextEditRequested(TextSpec textSpec, int index, boolean animated);
        void onCropStarted();
        void onCropFinished();
        void onVideoTapped();
    }
    
    /**
     * Picks the backdrop drawable in onDraw and decides whether the video icon is drawn and video
     * taps are handled; ImageLoadTask switches it to REGULAR when the background file is missing.
     */
    enum SlideType {
    	/**
    	 * A typical slide: no video background.
    	 */
    	REGULAR,
    	/**
    	 * A slide used for overlays, drawn over the overlay background.
    	 */
    	OVERLAY,
    	/**
    	 * A slide with a video background.
    	 */
    	VIDEO
    }
    
	private Slide slide; // current slide we're editing
	private SlideType slideType;
	/**
	 * Aspect ratio of the slide frame. updateImageRect letterboxes to it, and setSlide drops the
	 * mask bitmap when it changes.
	 */
	private AspectRatio backgroundSlideType;
	private Bitmap backgroundBitmap; // currently drawn background
	private Bitmap pendingBackgroundBitmap; // a newly loaded background, that should be drawn at the next frame
	/**
	 * While true, drawContent centers backgroundBitmap and fits it to the frame width, ignoring
	 * the stored position, because that bitmap is still the thumbnail passed to setSlide.
	 */
	private boolean backgroundLoading; // set to true during background loading
	/**
	 * All top-image and background ratios are fractions of this rectangle's width and height, and
	 * touch points are made relative to its top-left.
	 */
	private Rect imageRect; // the rect where the current image is displayed
	/**
	 * Two worker threads run ImageLoadTask; a task is stopped only by its volatile cancelled flag.
	 */
	private ExecutorService executor;
	private ImageLoadTask currentLoadTask; // current bitmap loading task, or null
	/**
	 * Shared scratch matrix used by drawing, mask, hit-target and gesture code, so each user
	 * resets it before building a transform.
	 */
	private Matrix matrix;
	private Paint backgroundPaint; // paints the unoccupied background with this color
	private Drawable backgroundDrawable; // drawn behind the slide
	private Drawable overlayDrawable; // drawn behind the slide (used for overlays only)
	private Paint bitmapPaint; // for drawing bitmaps
	private Paint overlayPaint; // paint for the edge of topImage's overlay
	private Path overlayPath; // path for the edge of topImage's overlay
	private Paint selectionPaint,dashedPaint; // for drawing selected item
	/**
	 * Four dash patterns of equal total length (2 × handleRadius) with shifted starts;
	 * selectionAnimator cycles through them so the dashed outline appears to move.
	 */
	private DashPathEffect[] dashEffects;
	private Path selectionPath;
	private Paint handlePaint;
	private Bitmap plusBitmap;

	private Bitmap videoIconBitmap;
	
	/**
	 * centerX/centerY is the current handle position and animationProgress its size, from 0
	 * (hidden) to 1 (full); drawContent interpolates the start/target pairs over 180 ms from
	 * animationStartMs.
	 */
	private float centerX,centerY,animationStartX,animationTargetX,animationStartY,animationTargetY,animationStartProgress,animationProgress,animationTargetProgress,handleRadius,handleHitRadius;
	/**
	 * Relative to imageRect's top-left, not the view, which is the space findImageAt expects.
	 */
	private float touchDownX,touchDownY; // where user touched down
	private int overlayColor,overlayPressedColor;

	private long animationStartMs;
	private Interpolator animationInterpolator;
	/**
	 * gestureMoved marks that the current touch sequence became a transform; centerPressed and
	 * videoPressed mark a press that began on the handle or on the video icon and is resolved on
	 * ACTION_UP.
	 */
	private boolean gestureMoved,centerPressed,videoPressed;
	/**
	 * Set whenever the top-image list, its order or its geometry changes; drawContent then
	 * repaints the hit-test mask at the end of the next frame.
	 */
	private boolean maskDirty;
	private boolean dirty; // whether this slide was edited
	/**
	 * Thickness in pixels (4 dp) of the edge drawables painted just outside imageRect.
	 */
	private int handleInset;

    private Drawable topDrawable,bottomDrawable,leftDrawable,rightDrawable; // edges drawn around the slide area

    /**
     * Keys come from getImageCacheKey, with an opacity suffix for animated stickers. The UI thread
     * and the loader threads both use it, which is why init replaces it with a synchronized map.
     */
    private Map bitmapCache; // maps between path strings and actual bitmaps
	private RotationScaleGestureDetector gestureDetector;
	
	private Bitmap maskBitmap;
	private String documentPath;
	
	/**
	 * Index into slide.getTopImages() of the selected image, or -1; setSelection and deselect
	 * update it together with mode.
	 */
	private int selectedIndex;
	private Canvas maskCanvas;
	private Paint maskPaint;
	private Path maskPath;
	/**
	 * Fixed in init and passed to the animated-sticker opacity lookup in loadImageBitmap.
	 */
	private long startTimeMs;
	
	/**
	 * ZOOM_AREA is entered and left only through enterZoomArea and exitZoomArea, and while it is
	 * active selection changes are ignored.
	 */
	private EditMode mode;  // whether user is working on background or items
	
	private SlideEditOverlay snapController;  // shows the context options
	private SlideEditViewListener listener;
	
	/**
	 * Non-null while a crop session runs; onTouchEvent and onDraw then hand touch and drawing to
	 * it instead of the normal editing path.
	 */
	private SlideEditTool cropController; // For crop-layer mode
    /**
     * Non-null only during the 200 ms zoom into crop editing; onDraw clears it once its progress
     * reaches 1.
     */
    private ZoomAnimation cropAnimationState; // for crop-in animation

    private ScaleSmoother scaleSmoother;
    private ScaleSmoother.State smoothedState;

    /**
     * Sorts by ascending layer so higher layers are drawn later, on top. Collections.sort is
     * stable, so images of equal layer keep their list order, which setSelection relies on.
     */
    private Comparator<Image> topImageComparator = new Comparator<Image>() {
        @Override
        public int compare(Image image1, Image image2) {
            return image1.getLayer() - image2.getLayer();
        }
    };
		
	/**
	 * BACKGROUND sends gestures to the background, TOP_IMAGE to the selected image, and ZOOM_AREA
	 * to the slide's pan-and-zoom center.
	 */
	private enum EditMode {
		BACKGROUND,
		TOP_IMAGE,
        ZOOM_AREA,
	}
	
	public SlideEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	/**
	 * Scales a point given relative to imageRect onto the quarter-size mask and returns the list
	 * index whose color matches, or -1. Example: with imageRect 1000×600 and mask 250×150, touch
	 * (500,300) reads mask pixel (125,75). Needs maskBitmap, which updateImageRect creates once
	 * the view has a size.
	 */
	private int findImageAt(float touchX, float touchY) {
		if (touchX<0||touchY<0) {
			return -1;
		}

		int x = (int)(touchX*maskBitmap.getWidth()/imageRect.width());
		int y = (int)(touchY*maskBitmap.getHeight()/imageRect.height());
		if (x>=maskBitmap.getWidth()||y>=maskBitmap.getHeight()) {
			return -1;
		}

		// Alpha is dropped and the channels are split; a pixel below 4 on every channel is the
		// black fill, meaning no image.
		int pixel = maskBitmap.getPixel(x, y);
		pixel &= 0xffffff; //throw away alpha
		int red = 0xff & (pixel>>16);
		int green = 0xff & (pixel>>8);
		int blue = 0xff & pixel;
		if (red < 0x4  && green < 0x4 && blue < 0x4){
			return -1;
		}

		// Because palette levels are at least 51 apart, at most one index can fall within the
		// tolerance.
		for (int i=0;i<slide.getTopImages().size();i++){
			if (i>=topImageColors.length) {
				return -1;
			}
			int color = topImageColors[i];
			// allow differences up to 8
			int colorRed = 0xff & (color>>16);
			int colorGreen = 0xff & (color>>8);
			int colorBlue = 0xff & color;
			if (Math.abs(colorRed-red)<8&&Math.abs(colorGreen-green)<8&&Math.abs(colorBlue-blue)<8) {
				return i;
			}
		}

		return -1;
	}

	//starts the handle and color zoom out animation
	private void startZoomAnimation() {
		// Acts only if the handle is at least partly visible: it then shrinks in place from its
		// current size to 0 and clears any press on it. A hidden handle is left alone.
		float animationStartProgress = animationProgress;
		if (animationStartProgress>0) {
			centerPressed = false;
			animationStartX = centerX;
			animationTargetX = centerX;
			animationStartY = centerY;
			animationTargetY = centerY;
			this.animationStartProgress = animationStartProgress;
			animationTargetProgress = 0;
			animationStartMs = System.currentTimeMillis();
			invalidate();

		}
	}

	/**
	 * Builds paints, drawables and helpers once per instance, converting sizes from dp so the
	 * handle and outlines keep the same physical size on every density.
	 */
	private void init(Context context) {
	    executor = Executors.newFixedThreadPool(2);
	    currentLoadTask = null;
	    bitmapCache = new HashMap();
	    selectedIndex = -1;
	    selectionPath = new Path();
	    selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    dashEffects = new DashPathEffect[4];
	    handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    animationProgress = 0;
	    animationStartMs = 0;
	    animationInterpolator = new AccelerateDecelerateInterpolator();
	    gestureMoved = false;
	    centerPressed = false;
	    videoPressed = false;

	    snapController = new SlideEditOverlay(this);
	    mode = EditMode.BACKGROUND;

	    cropController = null;
        cropAnimationState = null;

        scaleSmoother = new ScaleSmoother(0.9f);
        smoothedState = new ScaleSmoother.State();
        
		// This view is the listener, so onGesture and onGestureEnd receive the transforms.
		gestureDetector = new RotationScaleGestureDetector(context, this);

		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(context.getResources().getColor(Shapes.ColorResources.slideEditBackground));
		handlePaint.setStyle(Paint.Style.FILL);
		backgroundDrawable = ResourcesCompat.getDrawable(getResources(), Shapes.EffectResources.slideBackground, null);
        overlayDrawable = ResourcesCompat.getDrawable(getResources(), Shapes.EffectResources.overlayBackground, null);
        topDrawable = ResourcesCompat.getDrawable(getResources(), Shapes.EffectResources.slideEdgeTop, null);
		bottomDrawable = ResourcesCompat.getDrawable(getResources(), Shapes.EffectResources.slideEdgeBottom, null);
		leftDrawable = ResourcesCompat.getDrawable(getResources(), Shapes.EffectResources.slideEdgeLeft, null);
		rightDrawable = ResourcesCompat.getDrawable(getResources(), Shapes.EffectResources.slideEdgeRight, null);
		handleInset = (int)DensityUtils.dpToPx(context, 4);
		
		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		matrix = new Matrix();
		imageRect = new Rect();
		bitmapCache = Collections.synchronizedMap(new HashMap());
		
		maskPaint = new Paint();
		maskPaint.setStyle(Paint.Style.FILL);
		maskPath = new Path();
		
		maskDirty=true;
		
		overlayPath = new Path();
		
		selectionPaint.setStyle(Paint.Style.STROKE);
		selectionPaint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
		selectionPaint.setColor(Color.WHITE);
		
		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
		dashedPaint.setColor(Color.BLACK);
		
		// handleRadius only sets the dash lengths; the drawn handle and its hit square both use
		// handleHitRadius instead.
		handleRadius = DensityUtils.dpToPx(context, 6);
		dashEffects[0] = new DashPathEffect(new float[]{handleRadius, handleRadius},0);
		dashEffects[1] = new DashPathEffect(new float[]{0, handleRadius*0.5f,handleRadius,handleRadius*0.5f,},0);
		dashEffects[2] = new DashPathEffect(new float[]{0, handleRadius,handleRadius,0},0);
		dashEffects[3] = new DashPathEffect(new float[]{handleRadius*0.5f, handleRadius,0.5f*handleRadius,0},0);

		dashedPaint.setPathEffect(dashEffects[0]);
		overlayColor = getResources().getColor(Shapes.ColorResources.handle);
        overlayPressedColor = ThemeUtils.getPressedColor(overlayColor);
        handleHitRadius = DensityUtils.dpToPx(context, 24);
        plusBitmap = BitmapFactory.decodeResource(getResources(), Shapes.EffectResources.handlePlus);
        overlayPaint.setStyle(Paint.Style.STROKE);
        
        startTimeMs = System.currentTimeMillis();
	}

	/**
	 * Letterboxes the slide aspect ratio into the view: it uses full width when the resulting
	 * height fits, otherwise full height, and centers the result. Example: a 1080×1920 view and
	 * ratio 1.5 give fitHeight 720, so imageRect is 1080×720 with top (1920−720)/2 = 600.
	 */
	private void updateImageRect() {
		int w = getWidth();
		int h = getHeight();
        if (w == 0 || h == 0 || slide == null) {
            // Skip updating the image rect since we are not ready, we will catch this size change later
            return;
        }

		float aspectRatio = backgroundSlideType.getRatio();
		float fitHeight = w/aspectRatio;
		int viewW;
		int viewH;
		
		if (fitHeight<=h) {
			viewW = w;
			viewH = Math.round(fitHeight);
		} else {
			viewW = Math.round(h*aspectRatio);
			viewH = h;
		}
		
		imageRect.left = (w-viewW)/2;
		imageRect.top = (h-viewH)/2;
		imageRect.right = imageRect.left+viewW;
		imageRect.bottom = imageRect.top+viewH;
		
		// The mask is rebuilt only after it was dropped by an aspect change or resize, at a
		// quarter of the frame size, for example 270×180 for a 1080×720 frame; findImageAt scales
		// touches by the same ratio.
		if (null == maskBitmap) {
			maskBitmap = Bitmap.createBitmap((int)(viewW*0.25f), (int)(viewH*0.25f), Bitmap.Config.ARGB_8888);
			maskCanvas = new Canvas(maskBitmap);
			maskDirty = true;
		}
	}

	/**
	 * The handle can be pressed only once it is at least half grown; the hit area is a square of
	 * ±handleHitRadius around its center.
	 */
	private boolean isNearCenter(float x,float y) {
		if (animationProgress<0.5f) {
			return false;
		}
		return FloatMath.abs(x-centerX)<=handleHitRadius 
				&& FloatMath.abs(y-centerY)<=handleHitRadius;
	}
    /**
     * Tests a box the size of the video icon at the frame center, where drawContent draws it.
     * videoIconBitmap is loaded in setSlide only for VIDEO slides, and both callers check for that
     * type first.
     */
    private boolean isInsideImage(float x, float y) {
        return FloatMath.abs(x - imageRect.centerX()) <= (videoIconBitmap.getWidth() / 2)
                && FloatMath.abs(y - imageRect.centerY()) <= (videoIconBitmap.getHeight() / 2);
    }

    private void notifySelectionChanged() {
    	if (null != listener) {
    		listener.onSelectionChanged(selectedIndex);
    	}
    }	
	
	/**
	 * Runs when the handle is tapped. Outside TOP_IMAGE it only hides the handle; for a top image
	 * it opens the option overlay at the handle, with the list chosen by image type. A type that
	 * matches no branch passes null options.
	 */
	private void onImageTapped() {
		if (mode!=EditMode.TOP_IMAGE) {
			//background
			startZoomAnimation();
			return;
		}
		
		// top image
		Image image = slide.getTopImages().get(selectedIndex);
		List options = null;
		if (image.getType() == 2) {
		    options = videoContextOptions;
		} else if (image.getType() == 1 || image.getType() == 4) {
			options = imageContextOptions;
		} else if (image.getType() == 0) {
            options = textContextOptions;
        }
		
		snapController.show(centerX, centerY, plusBitmap, options);
	}
	
    /**
     * Parses the TextSpec stored as JSON in the image's extra properties and gives it to the
     * listener after 160 ms when animate is set, otherwise after 10 ms. selectedIndex is read
     * again when the runnable runs.
     */
    private void openTextEditor(boolean animate) {
        Image image = slide.getTopImages().get(selectedIndex);
        if (null != listener) {
            final TextSpec textSpec= new Gson().fromJson(image.getExtraProperties(), TextSpec.class);
            int animateDelay = animate ? 160 : 10;
            
            postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    listener.onTextEditRequested(textSpec, selectedIndex, false);
                }
            }, animateDelay);
        }
    }
	
	/**
	 * Chooses where the handle settles for the selected image. The image's corners, or its crop
	 * outline, are mapped into frame coordinates, and the first point lying at least
	 * handleHitRadius inside every edge is used, with the first point as fallback. Without a valid
	 * selection the target stays at the start position.
	 */
	private void computeTargetPosition() {
		float w = imageRect.width();
		float h = imageRect.height();
		
		animationTargetX = animationStartX;
		animationTargetY = animationStartY;
		
        if (slide == null) {
            return;
        }

		if (selectedIndex<0||null==slide.getTopImages()||slide.getTopImages().size()<=selectedIndex) {
			return;
		}
		
		Image image = slide.getTopImages().get(selectedIndex);
		float[] boundingBoxPoints = null;
		// A crop outline is in units of the image width, so one uniform scale by the on-frame
		// width places it; without a crop the unit square is scaled to the bitmap's on-frame width
		// and height.
		matrix.reset();
		if (image.hasCrop()) {
			List points = image.getCrop().getGeneralPath().getPoints();
			boundingBoxPoints = new float[2*points.size()];
			int index=0;
			for (Object oPoint : points) {
				Point2 point = (Point2)oPoint;
				boundingBoxPoints[index++] = point.x;
				boundingBoxPoints[index++] = point.y;
			}
			float s = w*image.getWidthRatio();
			matrix.postScale(s, s);
			matrix.postRotate(image.getRotate());
			matrix.postTranslate(w*image.getCenterXRatio(), h*image.getCenterYRatio());
		} else {
			float widthPx = w*image.getWidthRatio();
			// A null bitmap leaves boundingBoxPoints null, so the target stays unchanged.
			Bitmap bitmap = loadImageBitmap(image);
			if (null != bitmap) {
				float scale =   (((float)widthPx)/bitmap.getWidth());
				matrix.postScale(scale*bitmap.getWidth(), scale*bitmap.getHeight());
				matrix.postRotate(image.getRotate());
				matrix.postTranslate(w*image.getCenterXRatio(), h*image.getCenterYRatio());
				boundingBoxPoints = new float[]{.5f,.5f,
                        .5f, -.5f,
                        -.5f, -.5f,
                        -.5f, .5f };
			}
		}

		if (null!=boundingBoxPoints) {
			matrix.mapPoints(boundingBoxPoints);
			float x= boundingBoxPoints[0];
			float y= boundingBoxPoints[1];
			for (int i=0;i<boundingBoxPoints.length;i+=2) {
				float px = boundingBoxPoints[i];
				float py = boundingBoxPoints[i+1];
				//look for a point that centers without overscrolling
				if (px>=handleHitRadius&&px<w-handleHitRadius &&py>=handleHitRadius&&py<h-handleHitRadius) {
					x = px;
					y = py;
					break;
				}
			}
			
			// Converts back to view coordinates and keeps the handle far enough from the frame
			// edges to be tappable in full.
			animationTargetX = Interpolation.clamp(x+imageRect.left, imageRect.left+handleHitRadius, imageRect.right-handleHitRadius);
			animationTargetY = Interpolation.clamp(y+imageRect.top, imageRect.top+handleHitRadius, imageRect.bottom-handleHitRadius);
		}
	}
	
	/**
	 * Grows the handle to full size while moving it to the selected image's target. A fully hidden
	 * handle starts at the target, so it grows in place instead of sliding from its old spot;
	 * drawContent performs the interpolation.
	 */
	private void startMoveAnimation() {
		animationStartProgress = animationProgress;
		animationTargetProgress = 1;
        computeTargetPosition();
		if (animationProgress==0) {
			animationStartX = animationTargetX;
			animationStartY = animationTargetY;
		} else {
			animationStartX = centerX;
			animationStartY = centerY;
		}

        centerPressed = false;
        animationStartMs = System.currentTimeMillis();
        invalidate();
	}

	/**
	 * The image leaves the list before deselect and the re-sort, and the mask is flagged so hit
	 * testing stops finding its color at the old index.
	 */
	private void deleteImage(Image image) {
		dirty = true;
		slide.removeTopImage(image);
		deselect();
		startZoomAnimation();
		sortTopImages();
		maskDirty = true;
		invalidate();
	}
	
	/**
	 * Cancels any running load and empties the cache before a full reload. Cached bitmaps were
	 * decoded for the previous frame width, which the cache key does not include.
	 */
	private void scheduleBitmapLoad() {
		if (currentLoadTask != null) {
			currentLoadTask.cancelled = true;
			currentLoadTask = null;
		}
		bitmapCache.clear();
		currentLoadTask = new ImageLoadTask(slide);
		executor.submit(currentLoadTask);
	}
	
    /**
     * Stores the spec as JSON in the image's extra properties, the form openTextEditor parses
     * back.
     */
    private static void setTextSpec(Image image, TextSpec textSpec){
        image.getType();
        image.setExtraProperties(new Gson().toJson(textSpec));
    }	
	
	protected Rect getImageRect() {
		return imageRect;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	String getDocumentPath(){
		return documentPath;
	}
	
	/**
	 * Called on the first move of a background-mode gesture, so dragging a top image selects it
	 * and moves it in the same gesture.
	 */
	private void selectAt(float touchX, float touchY) {
		setSelection(findTopImageIndex(touchX, touchY));
	}
	
	/**
	 * Runs on the executor: decodes the background at a downsampled size, posts it to the UI
	 * thread, then fills bitmapCache with every top image. With loadTopImages true it stops after
	 * the background, which is the form the setBackground methods use.
	 */
	private class ImageLoadTask implements Runnable {
		private Slide slide;
		private boolean loadTopImages;
		
		/**
		 * Checked between steps and again inside the posted runnable, so a superseded task neither
		 * replaces the background nor clears currentLoadTask.
		 */
		volatile boolean cancelled = false;
		
		ImageLoadTask(Slide slide) {
		    this(slide, false);
		}
		
		ImageLoadTask(Slide slide, boolean loadTopImages) {
			this.slide = slide;
            this.loadTopImages = loadTopImages;
		}
		
		@Override
		public void run() {
			if (cancelled) {
				return;
			}
			
			// With no width yet the task exits; onSizeChanged schedules a new load once the view
			// is sized.
			int width = getWidth();
			if (width==0) {
				//not laid out yet
				return;
			}
			
			Image bg = slide.getBackground();
			
			if (cancelled) {
				return;
			}
			
			String imagePath = bg.getEffectivePath();
			Point imageSize = BitmapUtils.getImageSize(imagePath);

			// The sample size follows the on-screen background width. Example: a 10000 px wide
			// image, view width 2000 and width ratio 1 give minSampleSize 5; 10000/5 = 2000 stays
			// within 2048, and rounding up to a power of two gives 8.
			float newWidth = width*bg.getWidthRatio();
			int minSampleSize = (int) (imageSize.x/newWidth);
			
			minSampleSize = Math.max(1, minSampleSize);
			
			while (imageSize.x/minSampleSize>2048) {
				// keep the decoded width at most 2048 pixels
				minSampleSize++;
			}
			
			// get the smallest power of 2 not below minSampleSize
			int sampleSize = 1;
			while (sampleSize < minSampleSize) {
				sampleSize *=2;
			}

			Bitmap bitmap = null;
		    if (FileUtils.exists(imagePath)) {
		        if (VideoThumbnails.isVideoPath(imagePath)) {
		            bitmap = VideoThumbnails.loadFilteredThumbnail(getContext(), bg).getBitmap();
		        } else {
                    bitmap = BitmapUtils.decodeSampled(imagePath, sampleSize, 3);
		        }
            } else {
                // A missing background file falls back to a placeholder resource, switches the
                // slide type to REGULAR so neither the video icon nor video taps apply, and
                // reports the problem.
                slideType = SlideType.REGULAR;
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), Shapes.EffectResources.missingBackground);
                ReporterHolder.getReporter().reportException(new IllegalStateException("Trying to edit a slide but the background is missing. File:"+imagePath));
            }

			if (null != bitmap) {
				final Bitmap flippedBitmap=bitmap;

				// The fields are assigned on the UI thread through post; the cancelled check there
				// keeps a superseded task from replacing a newer background.
				post(new Runnable() {
					public void run() {
						if (cancelled) {
							return;
						}
						backgroundBitmap = flippedBitmap;
						backgroundLoading = false;
						invalidate();
					}
				});				
			}
			
			// Now load the top images, unless only the background was requested or the task was cancelled
            if (!loadTopImages && !cancelled) {
                // Each call stores its result in bitmapCache, so drawContent later finds these
                // bitmaps instead of decoding them while drawing.
                for (Image image : slide.getTopImages()) {
                    loadImageBitmap(image);
                }

                if (cancelled) {
                    return;
                }
            } else {
                return;
            }

            // Reached only by a full load that was not cancelled.
            currentLoadTask = null;
            postInvalidate();
        }
	}
	
	/**
	 * Path plus the crop's string form, so the same file with different crops gets separate
	 * entries. removeImageCache must run before a crop changes, since the old key cannot be
	 * rebuilt afterwards.
	 */
	private String getImageCacheKey(Image image) {
		String key = image.getEffectivePath();
		if (image.hasCrop()) {
			key+=" "+image.getCrop();
		}
		return key;
	}
	
	/**
	 * Returns the display bitmap for a top image, cached by key. For type 4 the current opacity is
	 * added to the key, and the raw decode is also cached under the plain key so a new opacity
	 * reuses it. After decoding, opacity and then crop are applied and the result is cached. Runs
	 * on whichever thread calls it, including the UI thread while drawing.
	 */
	private Bitmap loadImageBitmap(Image image) {
		String cacheKey = getImageCacheKey(image);
		int opacity = 0;
		AnimatedSticker stickerResource = null;
        if (image.getType()==4) {
            ContentItem contentItem=ContentRepository.getInstance(getContext()).getItem(image.getContentItemId());

            stickerResource = (AnimatedSticker) ContentRepository.getInstance(getContext()).getSticker(contentItem.getId());
            opacity = stickerResource.getOpacity(startTimeMs, false);
            cacheKey += ":"+opacity;
        }

		Bitmap bitmap = (Bitmap) bitmapCache.get(cacheKey);
		if (bitmap != null) {
			return bitmap;
		}
        String rawBitmapCacheKey=null;
        if (image.getType()==4) {
            rawBitmapCacheKey = getImageCacheKey(image);
            bitmap = (Bitmap) bitmapCache.get(rawBitmapCacheKey);
        }

        if (null==bitmap){

            if (image.getType()==4) {
                // Decoded relative to the current frame width.
                bitmap = StickerBitmaps.loadStickerBitmap(getContext(), image.getEffectivePath(), imageRect.width(), 0.75f, documentPath);
                if (null!=bitmap) {
                    //animated stickers also cache the unprocessed bitmap
                    bitmapCache.put(rawBitmapCacheKey, bitmap);
                }
            } else {
                bitmap = StickerBitmaps.loadStickerBitmap(getContext(), image.getEffectivePath(), imageRect.width(), 0.75f, documentPath);
            }

        }

		if (null != bitmap) {
		    if (image.getType()==4) {
                bitmap = stickerResource.applyOpacity(bitmap, opacity);
            }
			if (image.hasCrop()) {
				bitmap = SlideRenderer.cropBitmap(bitmap, image);
			}
			
			bitmapCache.put(cacheKey, bitmap);
		}

		return bitmap;
	}

	private int findTopImageIndex(float touchX, float touchY) {
		return findImageAt(touchX, touchY);
	}

	public void setSlideEditViewListener(SlideEditViewListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Ends a crop session, returning false if none is running. An active ImageCropLayer commits
	 * its crop to the selected image; an image that had no crop has its rotation and mirroring
	 * reset first. The controller and animation are cleared either way, and the handle is sent
	 * back to the selection.
	 */
	public boolean finishCropEdit() {
		if (cropController == null ) {
			return false;
		}
		
		if (cropController.isActive()) {
			dirty=true;
			if (cropController instanceof ImageCropLayer) {
        		Crop crop=((ImageCropLayer)cropController).buildCrop();
        		if (selectedIndex>=0) {
                    Image image = slide.getTopImages().get(selectedIndex);
                    // Drops the entry under the old key, which still contains the previous crop.
                    removeImageCache(image);
                    if (!image.hasCrop()) {
                        image.setRotate(0);
                        image.setMirrored(false);
                    }
        			image.setCrop(crop);
        			maskDirty = true;
        		}
        		
                if (null != listener) {
                    listener.onCropFinished();
                }
            }
	        
	        invalidate();
		}
				
		cropController = null;
		cropAnimationState = null;

		if (selectedIndex>=0) {
			startMoveAnimation();
		}
		
		return true;
	}
	
	/**
	 * Releases the crop tool and drops the slide and cached bitmaps; onDraw and onTouchEvent do
	 * nothing while slide is null.
	 */
	void clearState() {
	    backgroundBitmap = null;
	    slide = null;
	    if (cropController != null) {
        	cropController.release();
        	cropController = null;
        }
	    cropAnimationState = null;
	    bitmapCache.clear();
	}
	
	/**
	 * Renders the stored slide state into any canvas, scaled to the canvas width, with no live
	 * gesture, handle or selection. Top images are drawn only once a background bitmap exists, and
	 * their bitmaps come from loadImageBitmap.
	 */
	void drawThumbnail(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
		if (backgroundBitmap != null) {
			// draw the background bitmap
			Image image = slide.getBackground();
			matrix.reset();
			// Moves the bitmap point at (centerXRatio, centerYRatio) of its size to the origin,
			// scales so the bitmap spans widthRatio of the canvas width, rotates, then puts that
			// point at the canvas center, the same order drawContent uses.
			matrix.postTranslate(-backgroundBitmap.getWidth()*image.getCenterXRatio(), -backgroundBitmap.getHeight()*image.getCenterYRatio());
			float pctSlideInDisplay = width*image.getWidthRatio()/backgroundBitmap.getWidth();

			matrix.postScale(pctSlideInDisplay, pctSlideInDisplay);
			matrix.postRotate(image.getRotate());
			matrix.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);

			canvas.drawBitmap(backgroundBitmap, matrix, bitmapPaint);
			
			Bitmap image2Bitmap = null;
			// draw the top images
			for (int i=0;i<slide.getTopImages().size();i++) {	
				Image image2 = slide.getTopImages().get(i);
				image2Bitmap = loadImageBitmap(image2);
				
				if (image2Bitmap!=null) {
				    float cx = width*image2.getCenterXRatio();
				    float cy = height*image2.getCenterYRatio();
					matrix.reset();
					matrix.postTranslate(-image2Bitmap.getWidth()/2, -image2Bitmap.getHeight()/2);
					
					float widthPx =  width*image2.getWidthRatio();
					
					float scale =  (((float)widthPx)/image2Bitmap.getWidth());
					
					SlideRenderer.applyMirroredScale(matrix, image2, scale);
					
					matrix.postRotate(image2.getRotate());
					
					matrix.postTranslate(cx, cy);
					canvas.drawBitmap(image2Bitmap, matrix, bitmapPaint);
					// A positive border width strokes either the crop outline or the default
					// rectangular border around the image.
					float overlayWidth = SlideRenderer.getBorderWidth(image2, width);
					if (overlayWidth>0) {
					    overlayPaint.setStrokeWidth(overlayWidth);
					    overlayPaint.setColor(SlideRenderer.getBorderColorOrDefault(image2));
						if (image2.hasCrop()) {
							SlideRenderer.fillCropPath(image2, width, height, overlayPath);
						} else {
                            SlideRenderer.fillDefaultBorderPath(image2, width, height, image2Bitmap, overlayPath);
                        }
						
						canvas.drawPath(overlayPath, overlayPaint);
					}
				}
			}
		}
	}
	
	/**
	 * Ignored unless a crop session with an ImageCropLayer is running.
	 */
	void setCropShape(PathData shapeData) {
	    if (cropController != null && cropController instanceof ImageCropLayer) {
	        ImageCropLayer imageCropLayer = (ImageCropLayer)cropController;
	        imageCropLayer.setShape(shapeData);
        }
	}
	
	private void removeImageCache(Image image) {
		String cacheKey = getImageCacheKey(image);
		bitmapCache.remove(cacheKey);
	}
	
	void addSticker(Sticker sticker, float slideWidth){
        // Converts the sticker's natural width, in units of slideWidth, to a ratio of the slide width. The max with 1
        // prevents a division by zero. The center is placed randomly between 40% and 60% on each
        // axis.
        float scale = sticker.getNaturalWidth() / FloatMath.max(slideWidth, 1) ;
        // Animated stickers get type 4 and a path built from their URI; other stickers get type 1
        // and a path built from their id.
        String stickerString = "sticker:"+sticker.getId().toString();
        int type = 1;
        if (sticker instanceof AnimatedSticker) {
            stickerString = "animated_sticker:"+sticker.getUri();
            type = 4;
        }

		float xPct = Interpolation.map(0, 1, (float)Math.random(), 0.4f,0.6f);
		float yPct = Interpolation.map(0, 1, (float)Math.random(), 0.4f,0.6f);

		addTopImage(new Image(type, stickerString, sticker.getId(), xPct,yPct, 
				scale, false, 0, sticker.getLayer()));

        // Restarts the periodic redraw so the dashed outline moves and animated stickers are
        // refreshed.
        post(selectionAnimator);
	}

    /**
     * Adds a type 2 image at width ratio 0.6 and layer 7, placed at a random point between 40% and
     * 60% on each axis, with the spec stored as JSON.
     */
    void addText(TextSpec textSpec, String textId){
        float xPct = Interpolation.map(0, 1, (float)Math.random(), 0.4f,0.6f);
        float yPct = Interpolation.map(0, 1, (float)Math.random(), 0.4f, 0.6f);

        Image textImage = new Image(2, textId, null, xPct, yPct, 0.6f, false, 0, 7);
        setTextSpec(textImage, textSpec);
        addTopImage(textImage);
    }

	/**
	 * Ignored for the current index or in zoom-area mode. A valid index moves the image to the end
	 * of the list and re-sorts, so it is drawn topmost within its layer, and selectedIndex is read
	 * back because sorting can move it. Any other index clears the selection.
	 */
	private void setSelection(int index) {
		if (index==selectedIndex || mode==EditMode.ZOOM_AREA) {
			return;
		}
		
		if (index>=0&&index<slide.getTopImages().size()) {
			Image image = slide.getTopImages().get(index);

			slide.getTopImages().remove(image);
			slide.getTopImages().add(image);
			sortTopImages();
			selectedIndex = slide.getTopImages().indexOf(image);
			if (mode!=EditMode.ZOOM_AREA) {
			    mode=EditMode.TOP_IMAGE;
			}
			// The reorder changes both the mask indices and the stored order, so both flags are
			// set.
			maskDirty = true;
			dirty = true;

            post(selectionAnimator);
		} else {
			selectedIndex=-1;
			if (mode!=EditMode.ZOOM_AREA) {
			    mode=EditMode.BACKGROUND;
			}
		}
		
		invalidate();
	}
	
	/**
	 * Handles an option picked in the overlay. It needs a slide and a selected top image;
	 * otherwise the event is reported and dropped. Options are matched by identity against the
	 * shared items.
	 */
	void onContextOption(SlideEditOverlay.Item option) {
	    if (slide == null) {
            return;
        }

	    if (selectedIndex==-1 || mode != EditMode.TOP_IMAGE) {
            ReporterHolder.getReporter().reportException(new IllegalStateException("Got a context option click, but no selected top image! Number of floating images is: " + slide.getTopImages().size()));
            return;
        }

		if (option==deleteOption) {
		    AnalyticsHolder.getInstance().logEvent("slideEditContextOptionClicked", "delete");
			deleteImage(slide.getTopImages().get(selectedIndex));
		} else if (option == textOption) {
		    AnalyticsHolder.getInstance().logEvent("slideEditContextOptionClicked", "text");
		    openTextEditor(true);
        } else if (option==mirrorOption) {
		    AnalyticsHolder.getInstance().logEvent("slideEditContextOptionClicked", "mirror");
			Image image = slide.getTopImages().get(selectedIndex);
			image.setMirrored(!image.isMirrored());
			dirty = true;
			maskDirty = true;
			invalidate();
		} else if (option == selectOption) {
			notifySelectionChanged();
		} else if (option == cropOption) {
            AnalyticsHolder.getInstance().logEvent("slideEditContextOptionClicked", "crop");
        	// Crop flow: install the tool, shrink the handle, notify the host, then build a 200 ms
        	// ZoomAnimation from the image's on-frame center, rotation and scale to the frame
        	// center at the tool's fit width.
        	ImageCropLayer imageCropLayer=new ImageCropLayer(this);
        	Image image = slide.getTopImages().get(selectedIndex);
			imageCropLayer.setImage(image);
			
			cropController = imageCropLayer; 
			
			startZoomAnimation();
			
            if (null != listener) {
                listener.onCropStarted();
            }
        	Bitmap cropEditBitmap = loadImageBitmap(image); 
            cropAnimationState = new ZoomAnimation(cropEditBitmap, System.currentTimeMillis(), 200);

            float startCenterX = image.getCenterXRatio()*imageRect.width() + imageRect.left;
            float startCenterY = image.getCenterYRatio()*imageRect.height() + imageRect.top;
            cropAnimationState.setCenters(startCenterX, startCenterY, imageRect.centerX(), imageRect.centerY());
            
            
            // A cropped image starts from rotation 0, an uncropped one from its natural rotation.
            float startRotate = image.hasCrop() ? 0 : image.getNaturalRotate();
            cropAnimationState.setRotation(image.getRotate(), startRotate);
            
            
            // The end scale is the fit width over the bitmap width. Example: a fit width of 900 px
            // for a 600 px bitmap gives 1.5, against a start scale of 0.5 when the image spans 300
            // px on the frame.
            float cropEditPctToBitmap = imageCropLayer.getFitWidth(((float)cropEditBitmap.getWidth())/cropEditBitmap.getHeight());
            float startWidth = image.getWidthRatio()*imageRect.width();
            float startScale = startWidth/cropEditBitmap.getWidth();
            float endScale = cropEditPctToBitmap/cropEditBitmap.getWidth();
            
			cropAnimationState.setScale(startScale, endScale );
			
			invalidate();
		}
	}

	/**
	 * Starts editing: keeps slide.clone() so edits go to that object, which getSlide returns,
	 * shows the thumbnail while loading, and resets dirty, selection, handle, overlay and crop
	 * animation. The load starts here only if the view is already sized; otherwise onSizeChanged
	 * starts it.
	 */
	void setSlide(Slide slide, Bitmap thumbnailBitmap,
			AspectRatio aspectRatio, SlideType slideType) {
		this.slide = slide.clone();
		this.slideType = slideType;
		
		backgroundBitmap = thumbnailBitmap;
		backgroundLoading = true;
		dirty=false;

        if (slideType == SlideType.VIDEO) {
            videoIconBitmap = BitmapFactory.decodeResource(getResources(), Shapes.EffectResources.videoPlay);
        }
		
		// Reference comparison; a new ratio drops the mask so updateImageRect rebuilds it at the
		// new size.
		if (aspectRatio != backgroundSlideType) {
			backgroundSlideType = aspectRatio;
			maskBitmap = null;
		}

		updateImageRect();

		maskDirty = true;
		
		if (getWidth()>0&&getHeight()>0) {
			scheduleBitmapLoad();
		}
		
		selectedIndex=-1;
		mode=EditMode.BACKGROUND;

		// A blank overlay slide selects its first top image after 100 ms and moves the handle to
		// it.
		if (this.slideType == SlideType.OVERLAY && SlideshowEditorState.isBlankSlide(getContext(), slide)) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSelection(0);
                    startMoveAnimation();
                }
            }, 100);
        }
		
		animationProgress = 0;
		animationStartMs = 0;
		snapController.hide();
		 
		cropAnimationState = null;
		
		invalidate();

        post(selectionAnimator);
	}

	void sortTopImages() {
		Collections.sort(slide.getTopImages(), topImageComparator);
	}

    /**
     * Changes the text of the top image at the given index.
     */
    void setTopImageText(TextSpec textSpec, String textId, int selectedIndex) {
        if (null == slide) {
            return;
        }

        // Only type 2 images take text; an out-of-range index or any other type is ignored. The
        // handle is re-aimed only when this index is still the selection, since new text can
        // change the image's outline.
        if (selectedIndex<0 || selectedIndex >= slide.getTopImages().size()) {
            return;
        }

        Image image = slide.getTopImages().get(selectedIndex);
        if (image.getType() != 2) {
            return;
        }

        image.setPath(textId);
        setTextSpec(image, textSpec);
        if (this.selectedIndex==selectedIndex) {
            startMoveAnimation();
        }
        invalidate();
    }

	/**
	 * Adds and pre-loads the image, re-sorts by layer, then selects it by its new index; selection
	 * and the handle move are skipped while the view has no width.
	 */
	void addTopImage(Image image) {
		dirty=true;

		slide.addTopImage(image);

		loadImageBitmap(image);

        sortTopImages();
		
		// Select the new top image and play the animation.
		if (getWidth()>0) {
			setSelection(slide.getTopImages().indexOf(image));
			startMoveAnimation();
		}
		
		snapController.hide();
		maskDirty = true;
		invalidate();
	}

	void clearTopImages() {
		dirty=true;
		slide.clearTopImages();
		maskDirty = true;
		invalidate();
	}

	/**
	 * A non-custom duration also clears the user's preferred duration.
	 */
	void setDuration(int duration, boolean custom) {
		slide.setDurationMs(duration, custom);
		if (!custom) {
		    slide.resetUserPreferredDurationMs();
		}
		
		dirty=true;
	}

    void setAllowSlidePanAndZoom(boolean isAllowed) {
        slide.setAllowPanAndZoom(isAllowed);
        invalidate();
    }

	/**
	 * Re-reads the background from its file for the current aspect ratio through SlideRenderer and
	 * marks the slide as edited.
	 */
	void applyBackgroundPreferences() {
		SlideRenderer.refreshImageFromFile(getSlide().getBackground(), backgroundSlideType);
		dirty = true;
	}

    /**
     * -1,-1 is the unset center; drawing and gestures then use the middle of the frame (0.5, 0.5).
     */
    void resetPanAndZoom() {
        slide.setPanAndZoomCenter(-1, -1);
    }

	void setDocumentContext(String documentPath){
		this.documentPath = documentPath;
	}
	
	/**
	 * Repaints the hit-test mask: a black fill, then each top image in list order as a filled
	 * shape in its index color. Later, higher-layer images overwrite earlier ones where they
	 * overlap, so findImageAt returns the topmost. Images past the 128th are not painted.
	 */
	private void drawMaskBitmap() {
		maskPaint.setColor(Color.BLACK);
		int maskWidth=maskBitmap.getWidth();
		int maskHeight=maskBitmap.getHeight();
		maskCanvas.drawRect(0, 0, maskWidth, maskHeight, maskPaint);

		int colorIndex=0;
		for (int i=0;i<slide.getTopImages().size();i++){
			if (colorIndex>=topImageColors.length) {
				break;
			}
			Image image = slide.getTopImages().get(i);
			int color = topImageColors[colorIndex++];
			maskPaint.setColor(color);

			// Crop outlines are in units of the image width, so scaling by the image width in mask
			// pixels sizes them; rotation and center follow the same ratios as drawing.
			if (image.hasCrop()) {
				image.getCrop().getGeneralPath().toPath(maskPath);

				matrix.reset();
				float cropWidth = image.getWidthRatio()*maskWidth;
				matrix.postScale(cropWidth,cropWidth); //crop is scaled so width will be 1
			
				matrix.postRotate(image.getRotate());
				matrix.postTranslate(image.getCenterXRatio()*maskWidth,image.getCenterYRatio()*maskHeight);

				maskPath.transform(matrix);
			} else {
                // Without a crop the shape is a rectangle of the bitmap's aspect at the image's
                // mask width; if the bitmap is unavailable its height falls back to 1 mask pixel.
                Bitmap bitmap = loadImageBitmap(image);
                float cropWidth = image.getWidthRatio()*maskWidth;
                float cropHeight = bitmap==null?1:cropWidth*bitmap.getHeight()/bitmap.getWidth();

                float halfWidth=0.5f*cropWidth;
                float halfHeight=0.5f*cropHeight;

                maskPath.reset();
                maskPath.moveTo(-halfWidth, -halfHeight);
                maskPath.lineTo(halfWidth, -halfHeight);
                maskPath.lineTo(halfWidth, halfHeight);
                maskPath.lineTo(-halfWidth, halfHeight);
                maskPath.close();

                matrix.reset();

                matrix.postRotate(image.getRotate());
                matrix.postTranslate(image.getCenterXRatio()*maskWidth,image.getCenterYRatio()*maskHeight);

                maskPath.transform(matrix);
			}
			
			maskCanvas.drawPath(maskPath, maskPaint);
		}
	}
	
	/**
	 * Only mode and selection are restored; the slide, bitmaps and animation state are not part of
	 * the saved state.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		selectedIndex = savedState.getSelectionIndex();
		mode = savedState.getMode();
	}


	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState, mode, selectedIndex);
		return savedState;
	}
	
	/**
	 * Reloads only the background (loadTopImages true).
	 */
	void setBackgroundPath(String path){
		slide.getBackground().setPath(path);
		
        currentLoadTask = new ImageLoadTask(slide, true);
        executor.submit(currentLoadTask);
        dirty=true;
	}
	
	/**
	 * Keeps the background looking the same when the new file's natural rotation differs: the
	 * difference is added to both natural and applied rotation. A quarter turn (delta 90 gives
	 * (360+90)%180 = 90, −90 gives 270%180 = 90) swaps width and height, so the width ratio is
	 * multiplied by the file's aspect ratio; a delta of 180 gives 0 and leaves it.
	 */
	void setBackgroundPathWithRotation(String path, int newNaturalRotation){
		int previouseNaturalRotation = (int) slide.getBackground().getNaturalRotate();
		setBackgroundPath(path);
		
		Image bg = slide.getBackground();
		
		int deltaRotation = newNaturalRotation - previouseNaturalRotation;
		if (deltaRotation!=0) {
			bg.setNaturalRotate(bg.getNaturalRotate()+deltaRotation);
			bg.setRotate(bg.getRotate()+deltaRotation);
			
			if ((360+deltaRotation)%180==90) {
				float aspectRatio = ImageSizes.getAspectRatio(bg.getPath());
				bg.setWidthRatio(bg.getWidthRatio()*aspectRatio, bg.isWidthRatioManual());
			}
		}
	}
	
	void setBackgroundFilterPaths(String path, String filterName){
		Image bg = slide.getBackground();
		bg.setFilteredPath(path);
		bg.setFilterId(filterName);
		
        currentLoadTask = new ImageLoadTask(slide, true);
        executor.submit(currentLoadTask);
        dirty=true;
	}
	
	/**
	 * The background is reloaded only when at least one of the three values changed.
	 */
	void setBackgroundVideoParams(int newVideoOffsetMs, float newVideoSpeedFactor, float newVideoVolume) {
        Image bg = slide.getBackground();
        boolean changed = false;
        if (newVideoOffsetMs != bg.getVideoOffsetMs()) {
            bg.setVideoOffsetMs(newVideoOffsetMs);
            changed = true;
        }
        
        if (newVideoSpeedFactor != bg.getVideoSpeedFactor()) {
            bg.setVideoSpeedFactor(newVideoSpeedFactor);
            changed = true;
        }
        
        if (newVideoVolume != bg.getVideoVolume()) {
            bg.setVideoVolume(newVideoVolume);
            changed = true;
        }
        
        if (changed) {
            currentLoadTask = new ImageLoadTask(slide, true);
            executor.submit(currentLoadTask);
            dirty = true;
        }
    }
	
	Slide getSlide(){
		return slide;
	}	

	/**
	 * Draws the frame edges when letterboxed, then clips to imageRect, draws the backdrop, and
	 * then either the crop animation, the crop tool, or the normal content.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (slide == null) {
			return;
		}

		long now = System.currentTimeMillis();
		int width = getWidth();
		int height = getHeight();

		// draw the edges around the slide area when it doesn't fill the view
		if (imageRect.width() < width) {
			leftDrawable.setBounds(imageRect.left - handleInset, imageRect.top, imageRect.left, imageRect.bottom);
			leftDrawable.draw(canvas);
			rightDrawable.setBounds(imageRect.right, imageRect.top, handleInset + imageRect.right, imageRect.bottom);
			rightDrawable.draw(canvas);
		}

		if (imageRect.height() < height) {
			topDrawable.setBounds(imageRect.left, imageRect.top - handleInset, imageRect.right, imageRect.top);
			topDrawable.draw(canvas);
			bottomDrawable.setBounds(imageRect.left, imageRect.bottom, imageRect.right, handleInset + imageRect.bottom);
			bottomDrawable.draw(canvas);
		}

		canvas.save();
		canvas.clipRect(imageRect);

		Drawable slideBackground;
		if (slideType == SlideType.OVERLAY) {
			slideBackground = overlayDrawable;
		} else {
			slideBackground = backgroundDrawable;
		}
		slideBackground.setBounds(imageRect);
		slideBackground.draw(canvas);

		// Once the zoom-in completes, the crop tool takes over drawing in the same frame.
		if (cropAnimationState != null && cropAnimationState.getProgress(now) >= 1) {
			cropAnimationState = null;
		}

		if (cropController != null) {
			canvas.save();
			if (cropAnimationState != null) {
				cropAnimationState.draw(canvas, now);
				// Requests frames until the animation ends.
				invalidate();
			} else {
				cropController.onDrawTool(canvas);
			}
		} else {
			drawContent(canvas, now);
		}

		canvas.restore();
	}
	
	/**
	 * Dispatch order: crop tool first, then the overlay, then handle and video-icon presses, then
	 * the gesture detector unless the handle is pressed. ACTION_UP then resolves, in priority
	 * order, a handle tap, a video tap, the end of a moved gesture, a zoom-area tap, or a plain
	 * tap that selects, deselects or opens the text editor.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    if (slide == null) {
	        return true;
	    }

	    if (cropController != null) {
	        return cropController.onTouch(event);
	    }
		
		int action = event.getActionMasked();
		float x = event.getX();
		float y = event.getY();
		
		if (action==MotionEvent.ACTION_DOWN) {
			// Stored relative to imageRect, the space that findImageAt and the zoom-area tap
			// expect.
			touchDownX = x-imageRect.left; //top-left @ 0,0
			touchDownY = y-imageRect.top;
			gestureMoved = false;
		}

		// The overlay sees each event after the down point is stored; if it consumes the event,
		// the rest of the handling is skipped.
		if (snapController.onTouchEvent(event)) {
			return true;
		}


		if (action==MotionEvent.ACTION_DOWN) {
			if (null!=listener && mode != EditMode.ZOOM_AREA) {
				listener.onTouchDown();
			}

			if (!snapController.isVisible()) {
				// only react when snapController is not open
				if (isNearCenter(x, y)) {
					centerPressed = true;
					invalidate();
				}
			}
			
			// Only in background mode, where drawContent shows the video icon.
			if (slideType == SlideType.VIDEO && mode == EditMode.BACKGROUND) {
			    if (isInsideImage(x, y)) {
			        videoPressed = true;
			    }
			}
            
		}

		// A press on the handle must not also start a transform.
		if (!centerPressed) {
			gestureDetector.onTouchEvent(event);
		}

		if (action==MotionEvent.ACTION_UP) {
			if (centerPressed) {
				centerPressed = false;
				invalidate();
				if (isNearCenter(x, y)) {
					playSoundEffect(SoundEffectConstants.CLICK);
					onImageTapped();
				}
			} else if (videoPressed) {
			    videoPressed = false;
                if (isInsideImage(x, y)) {
                    listener.onVideoTapped();
                }
			} else if (gestureMoved) {
				if (selectedIndex>=0) {
					startMoveAnimation();
				}
			} else if (mode==EditMode.ZOOM_AREA) {
			    // A tap sets the pan-and-zoom center as fractions of the frame; for example, down
			    // at (250, 600) in a 1000×1200 frame gives (0.25, 0.5). Taps outside the frame are
			    // ignored.
			    if (slide.isAllowPanAndZoom()) {
                    float relativeX = touchDownX / imageRect.width();
                    float relativeY = touchDownY / imageRect.height();
                    if (relativeX >= 0 && relativeX <= 1 && relativeY >= 0 && relativeY <= 1) {
                        slide.setPanAndZoomCenter(relativeX, relativeY);
                        invalidate();
                    }
                }
            } else {
				// Hit-tests the down point, not the up point.
				int newSelectedIndex = findTopImageIndex(touchDownX, touchDownY);
				if (newSelectedIndex==selectedIndex) {
					// User clicked the selected image
					if (selectedIndex>=0 && selectedIndex<slide.getTopImages().size() && slide.getTopImages().get(selectedIndex).getType() == 2) {
					    openTextEditor(false);
					} else {
                        deselect();
                        startZoomAnimation();
                    }
				} else {
					setSelection(newSelectedIndex);
					if (mode==EditMode.TOP_IMAGE) {
						startMoveAnimation();
					} else {
						startZoomAnimation();
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Commits any running crop first, then clears the selection, hides the overlay and shrinks the
	 * handle; zoom-area mode is kept.
	 */
	void deselect() {
		if (cropController!=null) {
			finishCropEdit();
		}
		selectedIndex = -1;
		if (mode != EditMode.ZOOM_AREA) {
		    mode = EditMode.BACKGROUND;
		}
		
		snapController.hide();
		startZoomAnimation();
		
		invalidate();
	}
	
	/**
	 * Restarts the periodic redraw, which stops itself whenever the view is not shown.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		if (visibility==VISIBLE) {
            post(selectionAnimator);
		}
	}
	
	/**
	 * A real size change drops the mask, recomputes imageRect and reloads bitmaps for the new
	 * size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w==0||h==0) {
			return;
		}
		maskBitmap = null;
		updateImageRect();
		if (slide!=null) {
			scheduleBitmapLoad();
		}
	}
    
    /**
     * Builds the selection outline in view coordinates from the scale, rotation and position used
     * to draw the selected image. A crop outline is scaled uniformly by the drawn width and
     * flipped horizontally when mirrored; otherwise the unit square is scaled to the drawn width
     * and height.
     */
    private void updateTopImagePath(Image image, Bitmap bitmap, float scale, float totalRotation, float translateX, float translateY) {
        selectionPath.reset();
        matrix.reset();
        
        if (image.hasCrop()) {
            image.getCrop().getGeneralPath().toPath(selectionPath);
            matrix.postScale(scale*bitmap.getWidth(), scale*bitmap.getWidth());
            if (image.isMirrored()) {
                matrix.postScale(-1, 1);
            }
        } else {
            selectionPath.moveTo(-0.5f, -0.5f);
            selectionPath.lineTo(0.5f, -0.5f);
            selectionPath.lineTo(0.5f, 0.5f);
            selectionPath.lineTo(-0.5f, 0.5f);
            selectionPath.close();
            
            
            matrix.postScale(scale*bitmap.getWidth(), scale*bitmap.getHeight());
        }
        
        matrix.postRotate(totalRotation);
        matrix.postTranslate(translateX, translateY);
        
        selectionPath.transform(matrix);
    }
	
    /**
     * Draws one frame: background, top images with the live gesture applied to the target chosen
     * by the mode, selection outline, video icon, animated handle, overlay and zoom marker, then
     * the mask if flagged. Gesture values are only previews here; onGestureEnd writes them into
     * the model.
     */
    private void drawContent(Canvas canvas, long animationTime) {
		float offsetX = gestureDetector.getTranslationX();
		float offsetY = gestureDetector.getTranslationY();

		float scale = gestureDetector.getScale();
		float rotate = gestureDetector.getSnappedRotation();

		// Every ratio, including the background's width ratio, is relative to the frame width, so
		// minDimension is simply imageRect's width.
		float minDimension = imageRect.width();
		float pctSlideInDisplayWidth = imageRect.width();
		float pctSlideInDisplayHeight = imageRect.height();
        
		// draw the background bitmap
		if (null != pendingBackgroundBitmap) {
			backgroundBitmap = pendingBackgroundBitmap;
			pendingBackgroundBitmap=null;
		}
		
		if (backgroundBitmap!=null) {
			Image bg = slide.getBackground();
			

			matrix.reset();

			// While loading, the thumbnail is centered and fitted to the frame width without the
			// stored position, scale or rotation.
			if (backgroundLoading) {
				matrix.postTranslate(-backgroundBitmap.getWidth()/2, -backgroundBitmap.getHeight()/2);
				float pctSlideInDisplay = minDimension/backgroundBitmap.getWidth();
				matrix.postScale(pctSlideInDisplay, pctSlideInDisplay);
				matrix.postTranslate(imageRect.centerX(),imageRect.centerY());
			} else {
                matrix.postTranslate(-backgroundBitmap.getWidth()*bg.getCenterXRatio(), -backgroundBitmap.getHeight()*bg.getCenterYRatio());

                float backgroundScale = bg.getWidthRatio()*minDimension/backgroundBitmap.getWidth();

                float rotation = bg.getRotate();
                if (selectedIndex==-1 && mode != EditMode.ZOOM_AREA) {
                    //if no top image is selected we scale and rotate the background as well
                    backgroundScale *= scale;
                    rotation+=rotate;
                }

                matrix.postScale(backgroundScale, backgroundScale);
                matrix.postRotate(rotation);
                matrix.postTranslate(imageRect.centerX(),imageRect.centerY());

                if (selectedIndex==-1 && mode != EditMode.ZOOM_AREA) {
                    matrix.postTranslate(offsetX, offsetY);
                }
            }

			canvas.drawBitmap(backgroundBitmap, matrix, bitmapPaint);
		}
		
		Bitmap bitmap = null;

		// draw the top images
		for (int i=0;i<slide.getTopImages().size();i++) {	
			Image image = slide.getTopImages().get(i);
			if (i==selectedIndex) {
				bitmap = loadImageBitmap(image);
				if (bitmap!=null) {
					matrix.reset();
					matrix.postTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
					float widthPx =  image.getWidthRatio()*pctSlideInDisplayWidth;
					float xPct = image.getCenterXRatio()*pctSlideInDisplayWidth + imageRect.left + offsetX;
					float yPct = image.getCenterYRatio()*pctSlideInDisplayHeight + imageRect.top + offsetY;
					
					if (image.isMirrored()) {
						matrix.postRotate(-image.getRotate()-rotate);
					} else {
						matrix.postRotate(image.getRotate()+rotate);
					}
					
					// The live scale is capped at 6 frame widths for type 2 and 2 otherwise, the
					// same limits onGestureEnd applies. Example: width ratio 0.5 and gesture scale
					// 5 give 2.5 > 2, so scale becomes 4 and the preview is 2 frame widths wide.
					float scaleFactor = (((float)widthPx)/bitmap.getWidth()*scale);
					
					float maxWidthRatio;
					if (image.getType() == 2) {
					    maxWidthRatio = 6;
					} else {
					    maxWidthRatio = 2;
	                }
					if (image.getWidthRatio()*scale > maxWidthRatio) {
					    scale = maxWidthRatio/image.getWidthRatio();
					    scaleFactor = (((float)widthPx)/bitmap.getWidth()*scale);
					}
					
					SlideRenderer.applyMirroredScale(matrix, image, scaleFactor);
					matrix.postTranslate(xPct, yPct);
					canvas.drawBitmap(bitmap, matrix, bitmapPaint);

                    // Rebuilt every frame so the dashed outline follows the live gesture.
                    updateTopImagePath(image, bitmap, scaleFactor, image.getRotate()+rotate, xPct, yPct);
				}
			} else {
				bitmap = loadImageBitmap(image);
				
				if (bitmap!=null) {
					float xPct = 
					    image.getCenterXRatio()*pctSlideInDisplayWidth + imageRect.left;
					
					float yPct = 
					    image.getCenterYRatio()*pctSlideInDisplayHeight + imageRect.top;
					
					matrix.reset();
					matrix.postTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);

					float widthPx =  image.getWidthRatio()*pctSlideInDisplayWidth;
					
					if (image.isMirrored()) {
						matrix.postRotate(-image.getRotate());
					} else {
						matrix.postRotate(image.getRotate());
					}

					float scaleFactor = (((float)widthPx)/bitmap.getWidth());
					
					SlideRenderer.applyMirroredScale(matrix, image, scaleFactor);

					matrix.postTranslate(xPct, yPct);
					canvas.drawBitmap(bitmap, matrix, bitmapPaint);
					// Borders of unselected images are computed in frame coordinates and shifted
					// by the frame's top-left before stroking.
					float overlayWidth = SlideRenderer.getBorderWidth(image, pctSlideInDisplayWidth);
					if (overlayWidth>0) {
					    overlayPaint.setStrokeWidth(overlayWidth);
						overlayPaint.setColor(SlideRenderer.getBorderColorOrDefault(image));
						
						if (image.hasCrop()) {
							SlideRenderer.fillCropPath(image, pctSlideInDisplayWidth, pctSlideInDisplayHeight, overlayPath);
						} else {
                            SlideRenderer.fillDefaultBorderPath(image, pctSlideInDisplayWidth, pctSlideInDisplayHeight, bitmap, overlayPath);
                        }
						
						matrix.reset();
						matrix.postTranslate(imageRect.left, imageRect.top);
						overlayPath.transform(matrix);
						canvas.drawPath(overlayPath, overlayPaint);
					}
				}
			}
		}
		
		// A solid white stroke first, then the black dashed stroke on top, gives a two-tone
		// outline.
		if (selectedIndex>=0) {
			canvas.drawPath(selectionPath, selectionPaint);
			canvas.drawPath(selectionPath, dashedPaint);
		}

		// If no image is selected, show the video icon
		if (slideType == SlideType.VIDEO && selectedIndex < 0) {
            canvas.drawBitmap(videoIconBitmap, imageRect.centerX() - videoIconBitmap.getWidth()/2, imageRect.centerY() - videoIconBitmap.getHeight()/2, null);
        }
		
		// animate handle
		if (animationStartMs>0) {
			// Progress is linear over 180 ms and eased by the accelerate-decelerate interpolator;
			// on completion the targets are copied exactly and the animation stops, otherwise
			// another frame is requested.
			float progress = Interpolation.map(0,180,(int)(animationTime-animationStartMs),0,1);
			if (progress>=1f) {
				centerX = animationTargetX;
				centerY = animationTargetY;
				animationProgress = animationTargetProgress;
				animationStartMs = 0;
			} else {
				float easing = animationInterpolator.getInterpolation(progress);
				centerX = Interpolation.map(0,1,easing,animationStartX,animationTargetX);
				centerY = Interpolation.map(0,1,easing,animationStartY,animationTargetY);
				animationProgress= Interpolation.map(0,1,easing,animationStartProgress,animationTargetProgress);
				invalidate();
			}
		}
		
		// The circle radius and the plus icon both scale with animationProgress.
		if (animationProgress>0) {
			int color = centerPressed?overlayPressedColor:overlayColor;
			handlePaint.setColor(color);
			float scaledRadius = handleHitRadius *animationProgress;
			canvas.drawCircle(centerX, centerY, scaledRadius, handlePaint);
			
			matrix.reset();
			matrix.postTranslate(-plusBitmap.getWidth()/2, -plusBitmap.getHeight()/2);
			matrix.postScale(animationProgress, animationProgress);
			matrix.postTranslate(centerX, centerY);
			canvas.drawBitmap(plusBitmap, matrix, null);
		}
		
		snapController.draw(canvas);

        // The marker is drawn 96 dp wide at the pan-and-zoom center, follows the live drag, and is
        // kept 96 pixels inside the frame edges.
        if (mode == EditMode.ZOOM_AREA && slide.isAllowPanAndZoom()) {
            float x, y;
            if (slide.getPanAndZoomCenterX() != -1) {
                x = slide.getPanAndZoomCenterX();
                y = slide.getPanAndZoomCenterY();
            } else {
                x = 0.5f;
                y = 0.5f;
            }

            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), Shapes.EffectResources.zoomAreaMarker);
            matrix.reset();
            matrix.postTranslate(-iconBitmap.getWidth()/2, -iconBitmap.getWidth()/2);
            float s = DensityUtils.dpToPx(getContext(), 96)/iconBitmap.getWidth();
            matrix.postScale(s, s);

            float centerZoomX = x*imageRect.width()+imageRect.left+offsetX;
            float centerZoomY = y*imageRect.height()+imageRect.top+offsetY;
            float clampedZoomX = Interpolation.clamp(centerZoomX, imageRect.left + 96, imageRect.right - 96);
            float clampedZoomY = Interpolation.clamp(centerZoomY, imageRect.top + 96, imageRect.bottom - 96);
            matrix.postTranslate(clampedZoomX, clampedZoomY);
            canvas.drawBitmap(iconBitmap, matrix, null);
        }
		
		// Repainted last, after every change made for this frame, so the next touch hit-tests
		// against the current list.
		if (maskDirty) {
			maskDirty=false;
			drawMaskBitmap();
		}
	}
    
    /**
     * On the first callback where the detector reports a transform, the gesture counts as moved:
     * the handle shrinks, and in background mode the image under the touch-down point is selected
     * so the gesture acts on it.
     */
    @Override
    public void onGesture(RotationScaleGestureDetector detector) {
        if (!gestureMoved) {
            if (detector.isTransformed()) {
                gestureMoved = true;
                startZoomAnimation();
                if (mode == EditMode.BACKGROUND) {
                    selectAt(touchDownX,touchDownY);
                }
            }
        }
        
        invalidate();
    }
	
	/**
	 * Writes the gesture's translation, scale and snapped rotation into the model for the current
	 * mode; a gesture without a transform changes nothing.
	 */
	@Override
	public void onGestureEnd(RotationScaleGestureDetector detector) {
	    if (slide == null) {
            return;
        }

		if (!detector.isTransformed()) {
            return;
        }

		dirty=true;
		float dx = detector.getTranslationX();
		float dy = detector.getTranslationY(); 
		float scale=detector.getScale();
		float rotation=detector.getSnappedRotation();

		if (mode==EditMode.BACKGROUND) {
			Image background = slide.getBackground();
			if (background!=null) {
				matrix.reset();

				// The drag is rotated into the background's own axes and turned into a change of
				// the bitmap point shown at the frame center, hence the minus sign. Example: a 100
				// px drag right with frame width 1000, width ratio 1 and rotation 0 gives pctDx
				// −0.1, so the image appears moved right by 100 px.
				matrix.postRotate(-background.getRotate());
				float[] dxy ={dx,dy};
				matrix.mapVectors(dxy);
				
				float pctDx = -dxy[0]/imageRect.width()/background.getWidthRatio();
				float pctDy = -dxy[1]/imageRect.width()/background.getWidthRatio();
				
				if (backgroundBitmap!=null) {
					// Y was measured in units of the bitmap width; multiplying by width/height
					// makes it a fraction of the bitmap height, for example ×1.5 for a 1500×1000
					// bitmap.
					pctDy*=backgroundBitmap.getWidth()/((float)backgroundBitmap.getHeight());
				}
				
				background.setCenterXRatio(background.getCenterXRatio()+pctDx);
				background.setCenterYRatio(background.getCenterYRatio()+pctDy);
				if (scale!=1) {
					background.setWidthRatio(background.getWidthRatio()*scale, true);
				}
				background.setRotate(background.getRotate()+rotation, true);
				
                if (null != listener) {
                    listener.onBackgroundGestureEnd();
                }
			}
		} else if (mode==EditMode.TOP_IMAGE) {
			
			Image selectedImage = null;

			if (null!=slide && selectedIndex >= 0 && selectedIndex < slide.getTopImages().size()) {
			    selectedImage = slide.getTopImages().get(selectedIndex);
			} else {
				ReporterHolder.getReporter().reportException(new ArrayIndexOutOfBoundsException(selectedIndex));
			}


			if (selectedImage!=null) {
				// Translation becomes fractions of the frame; the width ratio is capped at 2, or 6
				// for type 2, matching the preview cap in drawContent.
				selectedImage.setCenterXRatio(selectedImage.getCenterXRatio()+dx/imageRect.width());
				selectedImage.setCenterYRatio(selectedImage.getCenterYRatio()+dy/imageRect.height());
				selectedImage.setRotate(selectedImage.getRotate()+rotation);

				if (scale!=1) {
					float scaleLimit = 2;
                    if (selectedImage.getType() == 2) {
                        scaleLimit = 6;
                    }
					selectedImage.setWidthRatio(Math.min(selectedImage.getWidthRatio()*scale, scaleLimit), true);
				}
				
				maskDirty = true;
			}
		} else {
		    // The pan center moves with the drag as a fraction of the frame and is clamped to
		    // [0,1]; an unset center (-1) starts from the middle.
		    if (slide.isAllowPanAndZoom()) {
                float currentSlideCenterX, currentSlideCenterY;
                if (slide.getPanAndZoomCenterX() != -1) {
                    currentSlideCenterX = slide.getPanAndZoomCenterX();
                    currentSlideCenterY = slide.getPanAndZoomCenterY();
                } else {
                    currentSlideCenterX = 0.5f;
                    currentSlideCenterY = 0.5f;
                }

                float newX = currentSlideCenterX+dx/imageRect.width();
                float newY = currentSlideCenterY+dy/imageRect.height();
                
                newX = Interpolation.clamp(newX, 0, 1);
                newY = Interpolation.clamp(newY, 0, 1);

                slide.setPanAndZoomCenter(newX, newY);
                dirty = true;
            }
		}
		
		invalidate();
	}
	
	/**
	 * Parcels the selection index and then the mode name, and the Parcel constructor reads them
	 * back in that same order. The mode is stored by name and restored with valueOf.
	 */
	private static class SavedState extends BaseSavedState {
		private final String modeName;
		private final int selectionIndex;
		
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		
		private SavedState(Parcelable superState, EditMode mode, int selectionIndex) {
	        super(superState);
	        this.selectionIndex = selectionIndex;
	        modeName= mode.name();
	    }

	    private SavedState(Parcel in) {
	        super(in);
	        selectionIndex = in.readInt();
	        modeName = in.readString();
	    }
	    
	    EditMode getMode() {
	    	return EditMode.valueOf(modeName);
	    }
	    
	    int getSelectionIndex() {
	    	return selectionIndex;
	    }
	    
	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        out.writeInt(selectionIndex);
	        out.writeString(modeName);
	    }
	}

    /**
     * Self-reposting redraw loop: while the view is shown and a top image is selected or a type 4
     * image exists, it redraws every 100 ms; otherwise it stops and must be posted again.
     * removeCallbacks first keeps a single pending copy.
     */
    private Runnable selectionAnimator = new Runnable() {

        @Override
        public void run() {
            if (isShown()) {
                boolean isTopImageSelected = selectedIndex >= 0;
                if (isTopImageSelected) {
                    // Picks the dash pattern from the clock, 200 ms each over an 800 ms cycle; for
                    // example, a time ending in 1450 ms gives 1450 % 800 = 650, which is index 3.
                    int now = (int)(System.currentTimeMillis() % (dashEffects.length*200) ) / 200;
                    DashPathEffect dashPathEffect = dashEffects[now];
                    dashedPaint.setPathEffect(dashPathEffect);
                }
                
                boolean animatedStickersPresent = false;
                for (int i=0;slide!=null&&i<slide.getTopImages().size()&&!animatedStickersPresent;i++) {
                    Image image = slide.getTopImages().get(i);
                    if (image.getType()==4) {
                        animatedStickersPresent = true;
                    }
                }
                
                
                if (isTopImageSelected||animatedStickersPresent) {
                    invalidate();
                    removeCallbacks(selectionAnimator);
                    postDelayed(selectionAnimator, 100);
                }
            }
        }
    };

    /**
     * Leaves selectedIndex as it is; setSelection is ignored until exitZoomArea.
     */
    void enterZoomArea(){
        if (mode!=EditMode.ZOOM_AREA) {
            mode = EditMode.ZOOM_AREA;
            invalidate();
        }
    }

    /**
     * Returns to BACKGROUND mode without touching selectedIndex.
     */
    void exitZoomArea() {
        if (mode == EditMode.ZOOM_AREA) {
            mode = EditMode.BACKGROUND;
            invalidate();
        }
    }
    
}
