/*
 * Plays one video source into an OpenGL ES context and draws its current frame as a textured quad,
 * with optional crop mask, per-frame dynamic mask, ripple distortion and chroma keying. The
 * constructor creates the textures, builds the crop mask bitmap, wires a SurfaceVideoPlayer to a
 * SurfaceTexture over an external OES texture, and starts preparation. Player callbacks then drive
 * a small PlaybackState machine. On each render pass the caller runs updateFrame to latch the
 * newest decoded frame and its texture transform, then draw, which picks a shader from the
 * per-frame flags, binds textures on units 0 to 2 and draws a four-vertex strip. frameLock guards
 * the frame flag and timestamp shared by the SurfaceTexture callback and updateFrame.
 */
package com.ixneren.common.android.video;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.view.Surface;

import com.ixneren.common.android.DebugFlags;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.Crop;

import app.imaging.LoadError;
import gl.GlErrorChecker;
import app.util.Clocks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Receives decoded-frame notifications from the SurfaceTexture, plus readiness, error and
 * seek-completion callbacks from the player it creates. All GL calls here need a current GL
 * context on the calling thread.
 */
class VideoFrameRenderer implements SurfaceTexture.OnFrameAvailableListener, SurfaceVideoPlayer.PlaybackListener, SurfaceVideoPlayer.SeekListener {

  public static final boolean DEBUG = DebugFlags.isEnabled();

  private static final String TAG = VideoFrameRenderer.class.getSimpleName();

  /**
   * Transitions: startPreparing sets PREPARING; onReady sets PAUSED, or seeks and waits for
   * onSeekComplete to set PAUSED; onError sets PREPARE_FAILED; setPaused and pauseIfPlaying switch
   * between PAUSED and PLAYING; seekTo returns PAUSED to PREPARING until the seek completes.
   */
  private enum PlaybackState {
    UNINITIALIZED,
    PREPARING,
    PREPARE_FAILED,
    PAUSED,
    PLAYING
  }

  /**
   * Texture-space x,y pairs for the crop bounds corners, in the order right-bottom, left-bottom,
   * right-top, left-top. They are mapped through the crop's image transform and flipped in y. Only
   * createCropBitmap sets them, so they stay null without a crop; draw interpolates between them
   * for sub-rectangle bounds.
   */
  private float[] cropCorners;

  /**
   * Pairs follow the vertex order in the constructor: (-1,-a), (1,-a), (-1,a), (1,a). The eye in
   * setViewSize sits at negative z and looks toward +z, so model +x appears on the left of the
   * screen. Giving u = 1 to x = -1 therefore shows the frame unmirrored.
   */
  private final float[] texCoordArray = new float[] {
      1.0f, 0.0f,
      0.0f, 0.0f,
      1.0f, 1.0f,
      0.0f, 1.0f,
  };

  /**
   * Default texture coordinates, filled from texCoordArray in the constructor.
   */
  private FloatBuffer textureBuffer;

  /**
   * Default quad positions: x spans -1..1 and y spans plus or minus the inverse source aspect
   * ratio.
   */
  private FloatBuffer vertexBuffer;

  /**
   * Quad shaped to the crop bounds' aspect ratio. It is set only when a crop exists and then
   * replaces vertexBuffer in draw.
   */
  private FloatBuffer cropVertexBuffer;

  /**
   * Texture coordinates built from cropCorners; these replace textureBuffer whenever the crop quad
   * is used.
   */
  private FloatBuffer cropTexCoords;

  /**
   * Dynamic-mask texture coordinates for the current draw. Each draw that needs a mask rebuilds
   * them from the effect's frame and may adjust them further.
   */
  private FloatBuffer dynamicMaskBuffer;
  /**
   * These uniform locations are only meaningful after setupProgram has run with needMask or
   * needRipple set for the current program.
   */
  private int dynamicMaskLocation;
  private int secondsLocation;
  private int effectLocation;
  private int effectPowerLocation;

  /**
   * Null while loading succeeds. Once set, draw returns at its first line.
   */
  public LoadError getErrorCode() {
    return errorCode;
  }

  protected void setErrorCode(LoadError errorCode) {
    this.errorCode = errorCode;
  }

  // Projection matrices
  private float[] mFrustumM = new float[16];
  /**
   * View matrix for an eye at z = -6 looking at the origin, rebuilt by setViewSize.
   */
  private float[] mViewM = new float[16];
  /**
   * Frustum times view; it stays all zeros until setViewSize runs.
   */
  private float[] mProjM = new float[16];

  // Matrices go here
  private float[] mModelM = new float[16];
  /**
   * Projection times the clip's model matrix, recomputed on every draw.
   */
  private float[] mMVPM = new float[16];
  /**
   * Texture transform from the SurfaceTexture, optionally rotated by updateFrame. It is all zeros
   * until the first frame is latched, so until then every fragment samples coordinate (0,0).
   */
  private float[] mSTM = new float[16];

  // Color related stuff
  private float[] mColorOffset = new float[4];
  /**
   * Filled by applyTransform on each draw. Element 15 is the factor from input alpha to output
   * alpha in the shader's matrix product, and draw skips the draw call when it is zero.
   */
  private float[] mColorMatrix = new float[16];
  /**
   * Key color, threshold and smoothing are uploaded only for animated sources, which use the
   * chroma-key shader.
   */
  private float[] mCKColor = new float[4];
  private float chromaThreshold;
  private float chromaSmoothing;

  /**
   * Fixed at construction from source.getCrop(). It decides the number of textures, whether the
   * mask bitmap exists, and which shaders are chosen.
   */
  private boolean hasCrop = false;
  /**
   * Set by onFrameAvailable and cleared by updateFrame, always under frameLock.
   */
  private boolean frameAvailable;

  // Locations and shader IDs
  private int mProgram;
  private int mMVPMatrixHandle;
  private int mSTMatrixHandle;
  private int mPositionHandle;
  private int mTextureHandle;
  private int dynamicMaskHandle;
  private int mColorMatrixHandle;
  private int mColorOffsetHandle;
  private int mCKColorHandle;
  private int mCKSmoothingHandle;
  private int mCKThresholdHandle;
  /**
   * External OES texture that receives decoded frames; it is always bound on texture unit 0.
   */
  private int videoTextureId;
  /**
   * 2D texture holding the crop mask bitmap; it exists only when hasCrop, is bound on unit 1 and
   * is read only for alpha.
   */
  private int maskTextureId;
  private int mVideoTextureHandle;
  private int mMaskTextureHandle;

  /**
   * Maps the hashCode of a fragment shader source, boxed as an Integer, to a linked program id.
   * Renderers handed the same map share programs.
   */
  private Map shaderCache;

  /**
   * Zero until setViewSize, so the ratio passed to applyTransform before then is NaN.
   */
  private float mLastViewWidth, mLastViewHeight;

  private SurfaceTexture surfaceTexture;

  private PlaybackState state = PlaybackState.UNINITIALIZED;
  private LoadError errorCode = null;
  private SurfaceVideoPlayer player = null;

  /**
   * Player position in milliseconds when the most recent frame arrived, or -1 before any frame has
   * arrived.
   */
  private int latestFrameMs = -1;
  /**
   * Copied from latestFrameMs when updateFrame latches a frame, so it describes the frame actually
   * in the texture.
   */
  private int currentFrameMs;
  private Object frameLock = new Object();
  private VideoSource source;

  // Vertex shader
  private static final String DEFAULT_VERTEX_SHADER =  "precision mediump float;"
      + "uniform mat4 uMVPMatrix;\n"
      + "uniform mat4 uSTMatrix;\n"
      + "attribute vec4 aPosition;\n"
      + "attribute vec4 aTextureCoord;\n"
      + "attribute vec4 aDynamicMaskTextureCoord;\n"
      + "varying vec2 vTextureCoord;\n"
      + "varying vec2 vDynamicMaskCoord;\n"
      + "void main() {\n"
      + "  gl_Position = uMVPMatrix * aPosition;\n"
      + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
      + "  vDynamicMaskCoord = aDynamicMaskTextureCoord.xy;\n"
      + "}";


  /**
   * Ripple shader. RIPPLE pushes uv radially by cos(len*12 - t*3) * 0.02 * power squared;
   * LINEAR_RIPPLE shifts only x, by cos(y*16 - t*3) times the same amplitude. At power 1 the shift
   * is at most 0.02 in texture units, and at power 0.5 it is at most 0.005. The effect ids are
   * baked in from RippleType values when the class loads.
   */
  private static final String EFFECT_FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n" +
          "precision mediump float;\n" +
          "varying vec2 vTextureCoord;\n" +
          "uniform mat4 u_ColorMatrix;" +
          "uniform vec4 u_ColorOffset;" +
          "uniform float u_seconds; " +
          "uniform int u_effect; " +
          "uniform float u_effectPower; " +
          "uniform samplerExternalOES u_VideoTextureUnit;" +
          "void main() {\n" +
          " vec2 tc = vTextureCoord.xy; " +
          " vec2 uv = tc; " +
          " if (u_effect == " + TimelineLayer.RippleType.RIPPLE.getValue() + " ) { " +
          " vec2 p = -1.0 + 2.0 * tc; " +
          "  float len = length(p); " +
          "  uv = tc + (p/len)*cos(len*12.0-u_seconds*3.0)*0.02*u_effectPower*u_effectPower; " +
          " } else if (u_effect == " + TimelineLayer.RippleType.LINEAR_RIPPLE.getValue() + " ) { " +
          " uv.x += cos(tc.y*16.0-u_seconds*3.0)*0.02*u_effectPower*u_effectPower; " +
          " } " +
          "gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit,uv)" +
          ";}";


  /**
   * Same distortion as EFFECT_FRAGMENT_SHADER. Fragments whose displaced uv leave the unit square
   * become fully transparent; the rest have their alpha multiplied by the crop mask, sampled at
   * the displaced uv.
   */
  private static final String MASK_EFFECT_FRAGMENT_SHADER =
          "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "uniform mat4 u_ColorMatrix;" +
                  "uniform vec4 u_ColorOffset;" +
                  "uniform float u_seconds; " +
                  "uniform int u_effect; " +
                  "uniform float u_effectPower; " +
                  "uniform samplerExternalOES u_VideoTextureUnit;" +
                  "uniform sampler2D u_MaskTextureUnit;" +
                  "void main() {\n" +
                  " vec2 tc = vTextureCoord.xy; " +
                  " vec2 uv = tc; " +
                  " if (u_effect == " + TimelineLayer.RippleType.RIPPLE.getValue() + " ) { " +
                  " vec2 p = -1.0 + 2.0 * tc; " +
                  "  float len = length(p); " +
                  "  uv = tc + (p/len)*cos(len*12.0-u_seconds*3.0)*0.02*u_effectPower*u_effectPower; " +
                  " } else if (u_effect == " + TimelineLayer.RippleType.LINEAR_RIPPLE.getValue() + " ) { " +
                  " uv.x += cos(tc.y*16.0-u_seconds*3.0)*0.02*u_effectPower*u_effectPower; " +
                  " } " +
                  "gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit,uv); " +
                  " if (uv.x < 0.0 || uv.y < 0.0 || uv.x > 1.0 || uv.y > 1.0) {\n" +
                  "    gl_FragColor.a = 0.0;\n" +
                  "  } else {\n" +
                  "    gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit, uv);\n" +
                  "    gl_FragColor.a *= texture2D(u_MaskTextureUnit, uv).a;\n" +
                  "  }\n" +
                  "}";



  /**
   * Leaves the source, player, textures and buffers unset.
   */
  VideoFrameRenderer() {
  }

  /**
   * Needs a current GL context, because it generates and uploads textures. If setDataSource fails,
   * the failure is reported and errorCode is set to FILE_NOT_FOUND before FileNotFoundException is
   * thrown. If prepare fails, errorCode is INVALID_FILE_CONTENT and the IOException is rethrown.
   */
  VideoFrameRenderer(Clocks.Clock clock, VideoSource source, Map shaderCache,
                     int viewWidth, int viewHeight) throws IOException {
    GlErrorChecker.init();
    this.source = source;
    this.shaderCache = shaderCache;

    hasCrop = source.getCrop() != null;

    // Half-height of the default quad; for example, a source aspect of 2 gives a quad spanning y
    // -0.5..0.5 for x -1..1.
    float aspectRatio = 1f / source.getAspectRatio();

    float vertexArray[] = new float[] {
        -1.0f, -aspectRatio,
        1.0f, -aspectRatio,
        -1.0f, aspectRatio,
        1.0f, aspectRatio,
    };

    // Four bytes per float, and native byte order in a direct buffer, are what
    // glVertexAttribPointer reads.
    vertexBuffer = ByteBuffer.allocateDirect(4 * vertexArray.length)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();

    // Rewinding after put is needed because GL reads from the buffer's current position.
    vertexBuffer.put(vertexArray).position(0);

    textureBuffer = ByteBuffer.allocateDirect(4 * texCoordArray.length)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();

    textureBuffer.put(texCoordArray).position(0);

    // The second texture is the crop mask, so it is generated only when hasCrop.
    int numTextures = 1;
    if (hasCrop) {
      numTextures = 2;
    }

    int[] textures = new int[numTextures];
    glGenTextures(numTextures, textures, 0);
    GlErrorChecker.checkError("glGenTextures");

    videoTextureId = textures[0];
    // GL never returns 0 as a generated texture name, so 0 means generation failed.
    if (videoTextureId == 0) {
      throw new RuntimeException("Texture id generation failed");
    }

    glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId);
    GlErrorChecker.checkError("glBindTexture " + videoTextureId);

    // Nearest filtering when frames shrink and linear when they grow; external textures accept no
    // mipmap filters.
    glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);

    glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    GlErrorChecker.checkError("glTexParameterf");

    // The player decodes into this SurfaceTexture, which feeds videoTextureId; its callback only
    // flags a new frame, and the upload happens later in updateFrame.
    this.surfaceTexture = new SurfaceTexture(videoTextureId);
    this.surfaceTexture.setOnFrameAvailableListener(this);

    Surface surface = new Surface(this.surfaceTexture);

    if (hasCrop) {
      maskTextureId = textures[1];
      // Mask bitmap width in pixels is half the view width at construction; a 1080 px view gives a
      // 540 px wide mask.
      int cropSize = viewWidth / 2;
      Bitmap bitmap = createCropBitmap(cropSize);

      glBindTexture(GL_TEXTURE_2D, maskTextureId);
      GlErrorChecker.checkError("glBindTexture");
      // A mipmap minification filter needs mip levels, and glGenerateMipmap below creates them
      // after the upload.
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
      glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
      GlErrorChecker.checkError("glTexParameteri");

      // Base and max level 0 limit sampling to the full-size image. These ES 3 parameter names are
      // checked separately, with the extra flag passed to checkError.
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_BASE_LEVEL, 0);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAX_LEVEL, 0);

      GlErrorChecker.checkError("Mip Map Params", true);

      // Uploads the mask as level 0, then unbinds so later GL_TEXTURE_2D binds cannot change the
      // mask texture.
      GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
      GlErrorChecker.checkError("texImage2D");
      GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
      GlErrorChecker.checkError("glGenerateMipmap");
      glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    player = new SurfaceVideoPlayer(clock);
    player.setPlaybackListener(this);
    player.setSeekListener(this);
    // Any Throwable from setDataSource, not only IOException, ends in FileNotFoundException.
    try {
      player.setDataSource(source.getPath());
    } catch (Throwable t) {
      ReporterHolder.getReporter().report(t);
      errorCode = LoadError.FILE_NOT_FOUND;
      throw new FileNotFoundException(source.getPath());
    }
    // Content times are divided by this factor before seeking, in both seekTo and onReady.
    player.setSpeedFactor(source.getSpeedFactor());
    player.setSurface(surface);

    // State is set to UNINITIALIZED right before startPreparing moves it to PREPARING.
    state = PlaybackState.UNINITIALIZED;
    frameAvailable = false;
    try {
      startPreparing();
    } catch (IOException e) {
      errorCode = LoadError.INVALID_FILE_CONTENT;
      throw e;
    }
    // seekTo acts here because the state is PREPARING. onReady also seeks to the same offset once
    // preparation finishes.
    if (source.getStartOffsetMs() != 0) {
      seekTo(source.getStartOffsetMs());
    }
  }

  /**
   * Linear interpolation; lerp(2, 6, 0.25) = 3, delta 0 gives a, and delta 1 gives b.
   */
  private static float lerp(float a, float b, float delta) {
    return a + (b-a) * delta;
  }

  private static float lerpAt(float[] values, int index1, int index2 ,float factor) {
    return lerp(values[index1], values[index2], factor);
  }

  /**
   * The program is created with the shared vertex shader the first time a fragment source's hash
   * is seen. A result of 0 is cached as well, and setupProgram throws on it.
   */
  private static int getOrCreateProgram(Map cache, String fragmentShader) {
    Integer program = (Integer)cache.get(fragmentShader.hashCode());
    if (program == null) {
      program = GlErrorChecker.createProgram(DEFAULT_VERTEX_SHADER, fragmentShader);
      cache.put(fragmentShader.hashCode(), program);
    }
    return program;
  }

  /**
   * Runs on every draw, so the program can change between frames; the cache keeps this from
   * recompiling. Non-animated sources choose in priority order: mask plus crop, ripple plus crop,
   * crop only, ripple only, plain. Animated sources keep the chroma-key shader whatever the flags.
   * Any required attribute or uniform that resolves to -1 throws RuntimeException.
   */
  private void setupProgram(boolean needMask, boolean needRipple) {

    // Chroma key: the key color and the pixel are converted to luma and two weighted color
    // differences, and their distance in the Cr,Cb plane is measured. Below the threshold the
    // pixel becomes transparent, above threshold plus smoothing it is kept, and smoothstep blends
    // between. For example, threshold 0.1, smoothing 0.1 and distance 0.15 give smoothstep 0.5, so
    // the pixel is mixed halfway toward transparent black.
    String fragment =
        // Chroma key shader
        "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform mat4 u_ColorMatrix;" +
            "uniform vec4 u_ColorOffset;" +

            "uniform vec4 u_CKColor;\n" +
            "uniform float u_CKSmoothing;\n" +
            "uniform float u_CKThreshold;\n" +

            "uniform samplerExternalOES u_VideoTextureUnit;\n" +
            "void main() {\n" +
            "  vec4 textureColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit, vTextureCoord);\n" +

            "  float maskY = 0.2989 * u_CKColor.r + 0.5866 * u_CKColor.g + 0.1145 * u_CKColor.b;\n" +
            "  float maskCr = 0.7132 * (u_CKColor.r - maskY);\n" +
            "  float maskCb = 0.5647 * (u_CKColor.b - maskY);\n" +

            "  float Y = 0.2989 * textureColor.r + 0.5866 * textureColor.g + 0.1145 * textureColor.b;\n" +
            "  float Cr = 0.7132 * (textureColor.r - Y);\n" +
            "  float Cb = 0.5647 * (textureColor.b - Y);\n" +

            "  float blendValue = 1.0 - smoothstep(u_CKThreshold,u_CKThreshold + u_CKSmoothing, distance(vec2(Cr, Cb), vec2(maskCr, maskCb)));\n" +
            "  vec4 holeColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
            "  gl_FragColor = u_ColorOffset + u_ColorMatrix * mix(textureColor, holeColor, blendValue);\n" +
            "}";

    if (!source.isAnimated()) {
      // Outside the unit texture square alpha is 0; inside, alpha is multiplied by both the crop
      // mask and the dynamic mask.
      if (hasCrop && needMask) {
        // dynamic mask + crop
        fragment =
            "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "varying vec2 vDynamicMaskCoord;\n" +
                "uniform mat4 u_ColorMatrix;" +
                "uniform vec4 u_ColorOffset;" +
                "uniform samplerExternalOES u_VideoTextureUnit;" +
                "uniform sampler2D u_DynamicMaskTextureUnit;" +
                "uniform sampler2D u_MaskTextureUnit;" +
                "void main() {\n" +

                "  if (vTextureCoord.x < 0.0 || vTextureCoord.y < 0.0 || vTextureCoord.x > 1.0 || vTextureCoord.y > 1.0) {\n" +
                "    gl_FragColor.a = 0.0;\n" +
                "  } else {\n" +
                "    gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit, vTextureCoord);\n" +
                "    gl_FragColor.a *= texture2D(u_MaskTextureUnit, vTextureCoord).a;\n" +
                "    gl_FragColor.a *= texture2D(u_DynamicMaskTextureUnit, vDynamicMaskCoord).a;\n" +
                "  }\n" +
                "}";
      } else if (hasCrop && needRipple) {
        // ripple + crop
        fragment = MASK_EFFECT_FRAGMENT_SHADER;
      } else if (hasCrop) {
        // crop only
        fragment =
            "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform mat4 u_ColorMatrix;" +
                "uniform vec4 u_ColorOffset;" +
                "uniform samplerExternalOES u_VideoTextureUnit;" +
                "uniform sampler2D u_MaskTextureUnit;" +
                "void main() {\n" +

                "  if (vTextureCoord.x < 0.0 || vTextureCoord.y < 0.0 || vTextureCoord.x > 1.0 || vTextureCoord.y > 1.0) {\n" +
                "    gl_FragColor.a = 0.0;\n" +
                "  } else {\n" +
                "    gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit, vTextureCoord);\n" +
                "    gl_FragColor.a *= texture2D(u_MaskTextureUnit, vTextureCoord).a;\n" +
                "  }\n" +
                "}";

      } else if (needRipple) {
        // ripple only
        fragment = EFFECT_FRAGMENT_SHADER;
      } else {
        // Plain color-transformed sample with no mask or distortion.
        fragment =
            "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform mat4 u_ColorMatrix;" +
                "uniform vec4 u_ColorOffset;" +
                "uniform samplerExternalOES u_VideoTextureUnit;" +
                "void main() {\n" +
                "  gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_VideoTextureUnit, vTextureCoord);\n" +
                "}";
      }
    }

    mProgram = getOrCreateProgram(shaderCache, fragment);
    if (mProgram == 0) {
      throw new RuntimeException("Could not create shaders program");
    }

    // Every shader pairs with the shared vertex shader, so aPosition and aTextureCoord must
    // resolve in every program.
    mPositionHandle = glGetAttribLocation(mProgram, "aPosition");
    GlErrorChecker.checkError("glGetAttribLocation aPosition");
    if (mPositionHandle == -1) {
      throw new RuntimeException("Could not get attrib location for aPosition");
    }
    mTextureHandle = glGetAttribLocation(mProgram, "aTextureCoord");
    GlErrorChecker.checkError("glGetAttribLocation aTextureCoord");
    if (mTextureHandle == -1) {
      throw new RuntimeException("Could not get attrib location for aTextureCoord");
    }

    // Among the fragment shaders, only the mask-plus-crop one reads vDynamicMaskCoord. A needMask
    // request is therefore met only for non-animated sources with a crop; in other cases this
    // lookup reaches the -1 check.
    if (needMask) {
      dynamicMaskHandle = glGetAttribLocation(mProgram, "aDynamicMaskTextureCoord");
      GlErrorChecker.checkError("glGetAttribLocation aDynamicMaskTextureCoord");
      if (dynamicMaskHandle == -1) {
        throw new RuntimeException("Could not get attrib location for aDynamicMaskTextureCoord");
      }
    }

    mMVPMatrixHandle = glGetUniformLocation(mProgram, "uMVPMatrix");
    GlErrorChecker.checkError("glGetUniformLocation uMVPMatrix");
    if (mMVPMatrixHandle == -1) {
      throw new RuntimeException("Could not get attrib location for uMVPMatrix");
    }

    mSTMatrixHandle = glGetUniformLocation(mProgram, "uSTMatrix");
    GlErrorChecker.checkError("glGetUniformLocation uSTMatrix");
    if (mSTMatrixHandle == -1) {
      throw new RuntimeException("Could not get attrib location for uSTMatrix");
    }

    mColorMatrixHandle = glGetUniformLocation(mProgram, "u_ColorMatrix");
    GlErrorChecker.checkError("glGetUniformLocation u_ColorMatrix");
    if (mColorMatrixHandle == -1) {
      throw new RuntimeException("Could not get attrib location for u_ColorMatrix");
    }

    mColorOffsetHandle = glGetUniformLocation(mProgram, "u_ColorOffset");
    GlErrorChecker.checkError("glGetUniformLocation u_ColorOffset");
    if (mColorOffsetHandle == -1) {
      throw new RuntimeException("Could not get attrib location for u_ColorOffset");
    }

    // Not checked against -1; glUniform1i on location -1 is ignored by GL.
    mVideoTextureHandle = glGetUniformLocation(mProgram, "u_VideoTextureUnit");
    GlErrorChecker.checkError("glGetUniformLocation u_VideoTextureUnit");

    // These chroma uniforms exist only in the chroma-key shader, which only animated sources use.
    if (source.isAnimated()) {
      mCKColorHandle = glGetUniformLocation(mProgram, "u_CKColor");
      GlErrorChecker.checkError("glGetUniformLocation u_CKColor");
      mCKThresholdHandle = glGetUniformLocation(mProgram, "u_CKThreshold");
      GlErrorChecker.checkError("glGetUniformLocation u_CKThreshold");
      mCKSmoothingHandle = glGetUniformLocation(mProgram, "u_CKSmoothing");
      GlErrorChecker.checkError("glGetUniformLocation u_CKSmoothing");
    }

    // For an animated source with a crop, the chroma shader has no u_MaskTextureUnit, so this
    // yields -1 and the later glUniform1i on it does nothing.
    if (hasCrop) {
      mMaskTextureHandle = glGetUniformLocation(mProgram, "u_MaskTextureUnit");
      GlErrorChecker.checkError("glGetUniformLocation u_MaskTextureUnit");
    }

    if (needMask) {
      dynamicMaskLocation = glGetUniformLocation(mProgram, "u_DynamicMaskTextureUnit");
      GlErrorChecker.checkError("glGetUniformLocation u_DynamicMaskTextureUnit");
    }

    if (needRipple) {
      secondsLocation = glGetUniformLocation(mProgram, "u_seconds");
      GlErrorChecker.checkError("glGetUniformLocation u_seconds");
      effectLocation = glGetUniformLocation(mProgram, "u_effect");
      GlErrorChecker.checkError("glGetUniformLocation u_effect");
      effectPowerLocation = glGetUniformLocation(mProgram, "u_effectPower");
      GlErrorChecker.checkError("glGetUniformLocation u_effectPower");
    }
  }

  /**
   * State is set before prepare, so a readiness or failure callback raised from within prepare is
   * not overwritten afterwards.
   */
  private void startPreparing() throws IOException {
    state = PlaybackState.PREPARING;
    player.prepare();
  }

  /**
   * Besides returning the white-on-transparent mask bitmap, this sets cropVertexBuffer,
   * cropCorners and cropTexCoords, so it must run before draw uses them. The bitmap has the
   * source's pixel shape, with sides swapped for 90 and 270 degree rotation; for width 540 and
   * source aspect 1.5 it is 540x360, or 360x540 when rotated 90.
   */
  private Bitmap createCropBitmap(int width) {

    Crop crop = source.getCrop();

    // Compute the vertices so that the texture will be exactly the aspect ratio of the crop bounds
    RectF cropRect = crop.getGeneralPath().getBounds();
    // Crop bounds 200 wide and 100 tall give 0.5, so the crop quad spans y -0.5..0.5.
    float boundsAspectRatio =
        cropRect.height() / cropRect.width();

    float[] asdf = new float[] {
        -1f, -boundsAspectRatio,
        1f, -boundsAspectRatio,
        -1f, boundsAspectRatio,
        1f, boundsAspectRatio,
    };

    this.cropVertexBuffer = ByteBuffer.allocateDirect(4 * asdf.length)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();
    this.cropVertexBuffer.put(asdf).position(0);

    float sourceAspectRatio = source.getAspectRatio();
    int sourceRotation = source.getRotation();

    // Truncated to int: width 540 with source aspect 1.777 gives height 303.
    int height = (int) (width / sourceAspectRatio);

    int bitmapWidth;
    int bitmapHeight;

    if (sourceRotation == 90 || sourceRotation == 270) {
      bitmapWidth = height;
      bitmapHeight = width;
    } else {
      bitmapWidth = width;
      bitmapHeight = height;
    }
    Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(bitmap);
    Matrix matrix = new Matrix();
    Path cropPath = new Path();
    // Copies the crop's path into cropPath, which is then transformed into bitmap pixels.
    crop.getGeneralPath().fillPath(cropPath);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);

    // postX calls append, so the order is rotate, then scale uniformly by imageScale times width,
    // then move to the image center in pixels. For imageScale 0.5, width 540, height 360 and
    // center (0.5, 0.5), that means scale 270 and translate (270, 180).
    matrix.reset();
    matrix.postRotate(crop.getImageRotate());

    float scale = crop.getImageScale() * width;
    matrix.postScale(scale, scale);

    float xOffset = crop.getImageCenterX() * width;
    float yOffset = crop.getImageCenterY() * height;

    matrix.postTranslate(xOffset, yOffset);

    cropPath.transform(matrix);

    // Corner order matches texCoordArray's vertex order: right-bottom, left-bottom, right-top,
    // left-top.
    cropCorners = new float[] {
        cropRect.right, cropRect.bottom,
        cropRect.left, cropRect.bottom,
        cropRect.right, cropRect.top,
        cropRect.left, cropRect.top,
    };
    // The corners get the same rotate, scale and translate as the path, ending in unrotated source
    // pixels.
    matrix.mapPoints(cropCorners);

    // Normalize the mapped corners to texture coordinates (y flipped)
    for (int i = 0; i < cropCorners.length; i += 2) {
      // Uses the unrotated width and height, so coordinates stay in the source frame's texture
      // space; the point (270, 90) in a 540x360 frame becomes (0.5, 0.25), and the flip makes y
      // 0.75.
      cropCorners[i] /= width;
      cropCorners[i+1] /= height;
      cropCorners[i+1] = 1-cropCorners[i+1];
    }

    cropTexCoords = ByteBuffer.allocateDirect(4 * cropCorners.length)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();

    cropTexCoords.put(cropCorners).position(0);

    // Only the drawn path is turned into the rotated bitmap; cropTexCoords is already final. For
    // 540x360 at 90 degrees, the path moves by (-270, -180), rotates -90, then moves by (180,
    // 270).
    if (sourceRotation > 0) {
      matrix.reset();
      matrix.postTranslate(-width/2, -height/2);
      matrix.postRotate(-sourceRotation);
      matrix.postTranslate(bitmapWidth/2, bitmapHeight/2);

      cropPath.transform(matrix);
    }

    // Shaders read only the mask's alpha; pixels outside the path keep the new bitmap's
    // transparent value.
    paint.setColor(Color.WHITE);

    canvas.drawPath(cropPath, paint);

    return bitmap;

  }

  /**
   * Any completed seek leaves the renderer paused, including the start-offset seek issued from
   * onReady.
   */
  @Override
  public void onSeekComplete(SurfaceVideoPlayer player) {
    state = PlaybackState.PAUSED;
  }

  /**
   * Reports a fixed IllegalStateException rather than the given exception, and marks preparation
   * failed, which isReady counts as ready.
   */
  @Override
  public void onError(Exception exception) {
    ReporterHolder.getReporter().report(new IllegalStateException("Couldn't prepare player. A user in such case complained about not seeing the video in the app nor in file (only the background)"));
            state = PlaybackState.PREPARE_FAILED;
  }

  /**
   * With a zero offset playback is ready at once. Otherwise the seek keeps the state PREPARING
   * until onSeekComplete; an offset of 3000 ms at speed 2 seeks the player to 1500 ms.
   */
  @Override
  public void onReady(SurfaceVideoPlayer player) {
    int startOffsetMs = source.getStartOffsetMs();
    if (startOffsetMs == 0) {
      state = PlaybackState.PAUSED;
    } else {
      player.seekToMillis((int)(startOffsetMs/source.getSpeedFactor()));
    }
  }

  /**
   * Draws the latched frame at trimmedClipFrameTime with a GL context current. It returns without
   * drawing when errorCode is set, when an animated source has no segment at that time, or when
   * the color matrix zeroes alpha. Position and texture buffers for sub-rectangle bounds are built
   * once and stored in vertexBuffers; later draws reuse them while they stay non-null.
   */
  public void draw(TrimmedClip trimmedClip, GlMoviePlayer.VertexBuffers vertexBuffers, int trimmedClipFrameTime) {
    if (errorCode != null) {
      return;
    }
    // A mask is needed whenever an effect is active; ripple needs both a ripple type and a
    // positive offset, which becomes the effect power.
    boolean needMask = trimmedClip.getEffectAt(trimmedClipFrameTime) != null;
    boolean needRipple = trimmedClip.getRippleTypeAt(trimmedClipFrameTime) != null && trimmedClip.getOffsetAt(trimmedClipFrameTime) > 0;
    setupProgram(needMask, needRipple);

    // Clearing first makes the check after glUseProgram report only errors from that call.
    GlErrorChecker.clearErrors();
    glUseProgram(mProgram);
    GlErrorChecker.checkError("glUseProgram");

    // Crop mask on unit 1; the uniform tells the sampler which unit to read.
    if (hasCrop) {
      glActiveTexture(GL_TEXTURE1);
      GlErrorChecker.checkError("glActiveTexture");
      glBindTexture(GL_TEXTURE_2D, maskTextureId);
      GlErrorChecker.checkError("glBindTexture");
      glUniform1i(mMaskTextureHandle, 1);
    }


    if (needRipple) {
      // Frame time in seconds plus a per-clip phase of 0.0 to 9.9 seconds taken from the clip's
      // hash, so clips with equal timing ripple out of step. A frame at 2500 ms with hash 1234
      // gives 2.5 + 3.4 = 5.9.
      float elapsedTime = trimmedClipFrameTime / 1000.0f + (Math.abs(trimmedClip.hashCode()) % 100) / 10.0f;
      glUniform1f(secondsLocation, elapsedTime);
      GlErrorChecker.checkError("glUniform1f");
      glUniform1i(effectLocation, trimmedClip.getRippleTypeAt(trimmedClipFrameTime).getValue());
      GlErrorChecker.checkError("glUniform1i");
      glUniform1f(effectPowerLocation, trimmedClip.getOffsetAt(trimmedClipFrameTime));
      GlErrorChecker.checkError("glUniform1f");
    }

    // Dynamic mask texture comes from the caller's vertex buffers and goes on unit 2.
    if (needMask) {
      glActiveTexture(GL_TEXTURE2);
      GlErrorChecker.checkError("glActiveTexture");
      glBindTexture(GL_TEXTURE_2D, vertexBuffers.getMaskTextureId());
      GlErrorChecker.checkError("glBindTexture");
      glUniform1i(dynamicMaskLocation, 2);
    }

    // The video goes on unit 0 last, leaving unit 0 active after draw.
    glActiveTexture(GL_TEXTURE0);
    glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId);
    GlErrorChecker.checkError("glBindTexture");

    glUniform1i(mVideoTextureHandle, 0);

    // An animated (chroma key) source draws only while one of its segments covers the frame.
    if (source.isAnimated() && source.findSegment(trimmedClipFrameTime) == null) {
      return;
    }

    FloatBuffer posBuffer = vertexBuffer;
    FloatBuffer texBuffer = textureBuffer;

    FloatBuffer cropTexCoords = this.cropTexCoords;
    FloatBuffer cropVertexBuffer = this.cropVertexBuffer;

    // cropVertexBuffer is non-null only when the constructor built a crop, and then the crop quad
    // and its coordinates replace the defaults.
    if (cropVertexBuffer != null) {
      texBuffer = cropTexCoords;
      posBuffer = cropVertexBuffer;
    }

    // The effect's frame supplies four x,y pairs. When the third vertex's y exceeds the first's,
    // both rows are flipped to 1 - y in a new buffer, so y 0.2 and 0.8 become 0.8 and 0.2.
    // Otherwise the frame's own buffer is used directly.
    if (needMask) {
      TimelineLayer.EffectEntry effect = trimmedClip.getEffectAt(trimmedClipFrameTime);
      MaskTrack.MaskFrame entry = effect.getEffect().createFrame();
      effect.getEffect().fillFrame(entry, trimmedClipFrameTime-effect.getStartFrame());

      dynamicMaskBuffer = entry.getBuffer();

      float[] vertices = new float[8];
      dynamicMaskBuffer.position(0);
      dynamicMaskBuffer.get(vertices);
      float tempY = vertices[5];
      if (tempY > vertices[1]) {
        vertices[1] = 1.0f - vertices[1];
        vertices[5] = 1.0f - tempY;
        vertices[3] = vertices[1];
        vertices[7] = vertices[5];//Y should be inverted.
        this.dynamicMaskBuffer.position(0);
        dynamicMaskBuffer = ByteBuffer.allocateDirect(4 * vertices.length)
              .order(ByteOrder.nativeOrder())
              .asFloatBuffer();

        dynamicMaskBuffer.put(vertices);
      }
    }
    // Bounds are used as fractions of the frame, as lerp factors and with 1 - y flips, selecting
    // the part of the frame to show.
    RectF bounds = trimmedClip.getBounds();
    if (bounds != null) {
      Crop crop = source.getCrop();

      GlMoviePlayer.VertexBuffers vb = vertexBuffers;
      FloatBuffer vertices = vb.getPositions();
      if (vertices == null) {
        // Quad aspect equals the source's, or the crop bounds', scaled by the bounds' shape. A
        // source aspect of 1.778 with 0.5 by 0.25 bounds gives 3.556, so the quad's half-height is
        // about 0.281.
        float aspectRatio = 1.0f;
        if (crop == null) {
          aspectRatio = source.getAspectRatio() * bounds.width() / bounds.height();
        }
        else {
          RectF genaral =  crop.getGeneralPath().getBounds();
          aspectRatio = genaral.width () / genaral.height() * bounds.width() / bounds.height();
        }
        float halfAspectRatio = 1f / aspectRatio;

        // Fill vertex buffer with corners, since our bounds might be inside the video * aspect ratio.
        float[] cornerPolygon = new float[] {
                -1, -halfAspectRatio,
                1, -halfAspectRatio,
                -1, halfAspectRatio,
                1, halfAspectRatio,
        };
        // put leaves the position at the end; the rewind before glVertexAttribPointer undoes that.
        vertices = ByteBuffer.allocateDirect(4 * cornerPolygon.length)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(cornerPolygon);
        vb.setPositions(vertices);
      }
      FloatBuffer texCoords = vb.getTexCoords();
      if (texCoords == null) {
        if (crop == null) {
          // Without a crop, bounds map straight to texture space with y flipped. Left 0.25, right
          // 0.75, top 0.1 and bottom 0.6 give u 0.25..0.75, v 0.4 at the bottom and 0.9 at the
          // top.
          float right = bounds.right, bottom = 1.0f - bounds.bottom, left = bounds.left, top = 1.0f - bounds.top;
          float[] cropBounds = new float[]{
                  right, bottom,
                  left, bottom,
                  right, top,
                  left, top,
          };

          texCoords = ByteBuffer.allocateDirect(4 * cropBounds.length)
                  .order(ByteOrder.nativeOrder())
                  .asFloatBuffer()
                  .put(cropBounds);
          vb.setTexCoords(texCoords);
        } else {
          // Bilinear interpolation inside the crop quad, so rotated crops still work. minX and
          // maxX hold the x and y of the top-edge point at fraction left; minY and maxY that point
          // at fraction right; v1 to v4 the same two points on the bottom edge. The vertices then
          // move from the top edge toward the bottom by bounds.bottom or bounds.top. With top
          // corners y 0.9, bottom y 0.3, x 0.2..0.8, left 0.5, right 1 and bottom 0.5, the
          // right-bottom vertex is (0.8, 0.6).
          float minX = lerpAt(cropCorners, 6, 4, bounds.left);
          float maxX = lerpAt(cropCorners, 7, 5, bounds.left);
          float minY = lerpAt(cropCorners, 6, 4, bounds.right);
          float maxY = lerpAt(cropCorners, 7, 5, bounds.right);
          float v1 = lerpAt(cropCorners, 2, 0, bounds.left);
          float v2 = lerpAt(cropCorners, 3, 1, bounds.left);
          float v3 = lerpAt(cropCorners, 2, 0, bounds.right);
          float v4 = lerpAt(cropCorners, 3, 1, bounds.right);
          float cropBounds[] = new float[]{
                  lerp(minY, v3, bounds.bottom), lerp(maxY, v4, bounds.bottom),
                  lerp(minX, v1, bounds.bottom), lerp(maxX, v2, bounds.bottom),
                  lerp(minY, v3, bounds.top), lerp(maxY, v4, bounds.top),
                  lerp(minX, v1, bounds.top), lerp(maxX, v2, bounds.top),
          };

          texCoords = ByteBuffer.allocateDirect(4 * cropBounds.length)
                  .order(ByteOrder.nativeOrder())
                  .asFloatBuffer()
                  .put(cropBounds);
          vb.setTexCoords(texCoords);
        }
      }



      // Narrows the mask coordinates to the same sub-rectangle. With x running 0 to 1, left 0.25
      // and width 0.5, x becomes 0.25..0.75; with y running 0 to 1, top 0.1 and height 0.5, y
      // becomes 0.1..0.6.
      if (needMask) {
        float[] overwriteDynamicMask = new float[8];
        dynamicMaskBuffer.position(0);
        dynamicMaskBuffer.get(overwriteDynamicMask);

        {
          float x0 = overwriteDynamicMask[0], x1 = overwriteDynamicMask[2];
          float width = x0 - x1;
          overwriteDynamicMask[2] = x1 + bounds.left * width;
          overwriteDynamicMask[0] = overwriteDynamicMask[2] + width * bounds.width();
          overwriteDynamicMask[4] = overwriteDynamicMask[0];
          overwriteDynamicMask[6] = overwriteDynamicMask[2];
        }

        {
          float y0 = overwriteDynamicMask[1], y1 = overwriteDynamicMask[5];
          float height = y0 - y1;
          overwriteDynamicMask[5] = y1 + bounds.top * height;
          overwriteDynamicMask[1] = overwriteDynamicMask[5] + height * bounds.height();
          overwriteDynamicMask[3] = overwriteDynamicMask[1];
          overwriteDynamicMask[7] = overwriteDynamicMask[5];
        }

        dynamicMaskBuffer = ByteBuffer.allocateDirect(4 * overwriteDynamicMask.length)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(overwriteDynamicMask);

      }


      // The stored bounds buffers replace both the default and the crop buffers.
      posBuffer = vertices;
      texBuffer = texCoords;
    }

    // Stride 8 bytes is two packed floats per vertex. Rewinding matters because GL reads from the
    // current position and the buffers built above were left at their end.
    posBuffer.position(0);
    glVertexAttribPointer(mPositionHandle, 2, GL_FLOAT, false, 8, posBuffer);
    GlErrorChecker.checkError("glVertexAttribPointer maPosition");
    glEnableVertexAttribArray(mPositionHandle);
    GlErrorChecker.checkError("glEnableVertexAttribArray aPositionHandle");

    texBuffer.position(0);
    glVertexAttribPointer(mTextureHandle, 2, GL_FLOAT, false, 8, texBuffer);
    GlErrorChecker.checkError("glVertexAttribPointer aTextureHandle");
    glEnableVertexAttribArray(mTextureHandle);
    GlErrorChecker.checkError("glEnableVertexAttribArray aTextureHandle");

    if (needMask) {
      dynamicMaskBuffer.position(0);
      glVertexAttribPointer(dynamicMaskHandle, 2, GL_FLOAT, false, 8, dynamicMaskBuffer);
      GlErrorChecker.checkError("glVertexAttribPointer aDynamicMaskTextureHandle");
      glEnableVertexAttribArray(dynamicMaskHandle);
      GlErrorChecker.checkError("glEnableVertexAttribArray aDynamicMaskTextureHandle");
    }

    // Without an earlier setViewSize this is 0/0, which is NaN.
    float ratio = mLastViewWidth / mLastViewHeight;

    // Fills the model matrix and color transform for this frame in place, so both change on every
    // draw.
    trimmedClip.applyTransform(mModelM, mColorMatrix, mColorOffset, ratio, trimmedClipFrameTime);
    if (mColorMatrix[15] == 0) {
      return;
    }

    android.opengl.Matrix.multiplyMM(mMVPM, 0, mProjM, 0, mModelM, 0);

    glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPM, 0);
    // mSTM holds the transform from the last updateFrame, including any rotation applied there.
    glUniformMatrix4fv(mSTMatrixHandle, 1, false, mSTM, 0); //Texture transform matrix

    glUniform4fv(mColorOffsetHandle, 1, mColorOffset, 0);
    glUniformMatrix4fv(mColorMatrixHandle, 1, false, mColorMatrix, 0);
    GlErrorChecker.checkError("glUniformMatrix4fv");

    if (source.isAnimated()) {
      glUniform4fv(mCKColorHandle, 1, mCKColor, 0);

      glUniform1f(mCKThresholdHandle, chromaThreshold);
      glUniform1f(mCKSmoothingHandle, chromaSmoothing);
      GlErrorChecker.checkError("glUniform1f ck");
    }

    // This sets only straight-alpha blend factors; whether blending applies depends on the
    // GL_BLEND state.
    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    // Four vertices in strip order form the two triangles of the quad.
    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    GlErrorChecker.checkError("glDrawArrays");
  }

  /**
   * Player position of the frame latched by the last successful updateFrame; 0 before any.
   */
  int getCurrentFrameMs() {
    return currentFrameMs;
  }

  public boolean isPlaying() {
    return state == PlaybackState.PLAYING;
  }

  /**
   * A failed preparation counts as ready, so waiting on this ends even when loading fails.
   */
  public boolean isReady() {
    return state == PlaybackState.PAUSED ||
        state == PlaybackState.PLAYING ||
        state == PlaybackState.PREPARE_FAILED;
  }

  /**
   * With the eye 6 units away and near plane 3, the x range of plus or minus 0.5 widens to plus or
   * minus 1 at the origin, so the -1..1 quad fills the view width under an identity model. A
   * 1080x1920 view has aspect 0.5625, giving y plus or minus 0.889 at the near plane.
   */
  public void setViewSize(int width, int height) {
    // Do nothing if previously set to the same values
    if (mLastViewWidth == width && mLastViewHeight == height) {
      return;
    }

    mLastViewWidth = (float)width;
    mLastViewHeight = (float)height;

    float aspectRatio = mLastViewWidth / mLastViewHeight;
    android.opengl.Matrix.frustumM(mFrustumM, 0, -0.5f, 0.5f, -1.0f / aspectRatio / 2.0f, 1.0f / aspectRatio / 2.0f, 3.0f, 9.0f);
    android.opengl.Matrix.setLookAtM(mViewM, 0, 0.0f, 0.0f, -6.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
    android.opengl.Matrix.multiplyMM(mProjM, 0, mFrustumM, 0, mViewM, 0);
  }

  /**
   * Changes nothing unless the state is PLAYING.
   */
  public void pauseIfPlaying() {
    if (state == PlaybackState.PLAYING) {
      state = PlaybackState.PAUSED;
      player.pause();
    }
  }

  /**
   * SurfaceTexture may call this on a thread other than the GL thread, hence the lock.
   * Microseconds are converted to whole milliseconds.
   */
  @Override
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    synchronized (frameLock) {
      frameAvailable = true;
      latestFrameMs = (int)(this.player.getCurrentPositionUs()/1000);
    }
  }

  /**
   * Listeners are detached first so no callback changes state during teardown. Textures are
   * deleted only on request, which needs the GL context current. The wait polls every millisecond
   * and ignores interrupts. surfaceTexture is null afterwards, so updateFrame can no longer be
   * called.
   */
  public void release(boolean deleteTextures, boolean waitForPlayerToFinish) {
    player.stop();
    player.setPlaybackListener(null);
    player.setSeekListener(null);

    if (deleteTextures) {
      glDeleteTextures(1, new int[] {videoTextureId}, 0);
      if (hasCrop) {
        glDeleteTextures(1, new int[] {maskTextureId}, 0);
      }
      GlErrorChecker.checkError("glDeleteTextures");
    }

    if (waitForPlayerToFinish) {
      while (!player.isFinished()) {
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          // do nothing
        }
      }
    }

    surfaceTexture.release();
    surfaceTexture = null;
  }

  /**
   * Ignored while PLAYING, UNINITIALIZED or PREPARE_FAILED. Otherwise the state becomes PREPARING
   * until onSeekComplete; 3000 ms at speed 0.5 seeks the player to 6000 ms.
   */
  void seekTo(int milliseconds) {
    if (state == PlaybackState.PAUSED || state == PlaybackState.PREPARING) {
      state = PlaybackState.PREPARING;
      player.seekToMillis((int)(milliseconds/source.getSpeedFactor()));
    }
  }

  /**
   * Returns true only when a new frame was latched. updateTexImage must run on the thread owning
   * the GL context. The rotation pivots about the texture center (0.5, 0.5) by the player's
   * rotation in degrees, and only when isRotatedNaturally holds.
   */
  public boolean updateFrame() {
    synchronized (frameLock) {
      if (frameAvailable) {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(mSTM);

        if (player.isRotatedNaturally()) {
          android.opengl.Matrix.translateM(mSTM, 0, 0.5f, 0.5f, 0.0f);
          android.opengl.Matrix.rotateM(mSTM, 0, player.getRotation(), 0.f, 0.f, 1.f);
          android.opengl.Matrix.translateM(mSTM, 0, -0.5f, -0.5f, 0.0f);
        }

        frameAvailable = false;
        currentFrameMs = latestFrameMs;

        return true;
      }
    }

    return false;
  }

  /**
   * Only PLAYING and PAUSED switch; requests in any other state, for example during PREPARING, are
   * dropped rather than deferred.
   */
  void setPaused(boolean paused) {
    if (state == PlaybackState.PLAYING && paused) {
      state = PlaybackState.PAUSED;
      player.pause();
    }
    else if (state == PlaybackState.PAUSED && !paused) {
      state = PlaybackState.PLAYING;
      player.play();
    }
  }
}
