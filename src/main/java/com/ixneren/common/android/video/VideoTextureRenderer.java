/*
 * Draws one timeline layer per call as a textured quad on the GL thread. setViewSize fixes a
 * camera in which model x from -1 to 1 spans the view width. drawImage then loads the layer's
 * texture if it has none, picks the texture coordinates (whole image, tile or crop) and builds the
 * quad from the source's aspect ratio. It takes the layer's transform and colour matrix for timeMs
 * and issues one triangle-strip draw with the plain or mask program. The matrices are scratch
 * fields overwritten on every draw, so calls must come from a single thread.
 */
package com.ixneren.common.android.video;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLUtils;

import gl.GlErrorChecker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the image layers of a timeline (VideoObject) as textured quads, with the layer's transform
 * and colour matrix and an optional mask. Textures are uploaded flipped, so texture v runs
 * bottom-up as the tile buffers of TilesBitmapProvider expect. Every method but loadTexture's
 * bitmap loading needs a current GL context.
 */
class VideoTextureRenderer {

  /**
   * Each vertex is placed by uMVPMatrix, and its image and mask coordinates pass to the fragment
   * stage unchanged; only their xy components are used.
   */
  private static final String VERTEX_SHADER = "precision mediump float;"
      + "uniform mat4 uMVPMatrix;\n"
      + "attribute vec4 aPosition;\n"
      + "attribute vec4 aTextureCoord;\n"
      + "attribute vec4 aMaskTextureCoord;\n"
      + "varying vec2 vTextureCoord;\n"
      + "varying vec2 vMaskCoord;\n"
      + "void main() {\n"
      + "  gl_Position = uMVPMatrix * aPosition;\n"
      + "  vTextureCoord = aTextureCoord.xy;\n"
      + "  vMaskCoord = aMaskTextureCoord.xy;\n"
      + "}";

  /**
   * Each output colour is u_ColorMatrix times the sampled texel, plus u_ColorOffset, so one 4x4
   * matrix and one offset can express tinting, greyscale or fading.
   */
  private static final String FRAGMENT_SHADER = "precision mediump float;\n"
      + "varying vec2 vTextureCoord;\n"
      + "uniform mat4 u_ColorMatrix;"
      + "uniform vec4 u_ColorOffset;"
      + "uniform sampler2D u_TextureUnit;"
      + "void main() {\n"
      + "  gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_TextureUnit, vTextureCoord);\n"
      + "}";

  /**
   * Colours are computed as in the plain shader, then alpha is multiplied by the mask's alpha at
   * vMaskCoord; the mask's colour channels have no effect.
   */
  private static final String MASK_FRAGMENT_SHADER = "precision mediump float;\n"
      + "varying vec2 vTextureCoord;\n"
      + "varying vec2 vMaskCoord;\n"
      + "uniform mat4 u_ColorMatrix;"
      + "uniform vec4 u_ColorOffset;"
      + "uniform sampler2D u_TextureUnit;"
      + "uniform sampler2D u_MaskTextureUnit;"
      + "void main() {\n"
      + "  gl_FragColor = u_ColorOffset + u_ColorMatrix * texture2D(u_TextureUnit, vTextureCoord);\n"
      + "  gl_FragColor.a *= texture2D(u_MaskTextureUnit, vMaskCoord).a;\n"
      + "}";

  /**
   * The whole texture, in the vertex order right-bottom, left-bottom, right-top, left-top.
   */
  private static final float[] FULL_TEXTURE = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};

  /**
   * The application context is kept so that the renderer holds no activity; it is used for lazy
   * bitmap loads and aspect-ratio lookups.
   */
  private final Context context;
  private int plainProgram;
  private int maskProgram;

  /**
   * Set by setViewSize and read on every draw.
   */
  private final float[] projM = new float[16];
  /**
   * modelM, colorMatrix and colorOffset are refilled by the layer's applyTransform on each
   * drawImage, and mvpM is their scratch product; none of them carry over between layers.
   */
  private final float[] modelM = new float[16];
  private final float[] mvpM = new float[16];
  private final float[] colorMatrix = new float[16];
  private final float[] colorOffset = new float[4];
  /**
   * The view size is also the size requested when drawImage loads a bitmap lazily.
   */
  private float viewWidth;
  private float viewHeight;

  VideoTextureRenderer(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * Compiles the programs. Called on the GL thread once the surface exists.
   */
  void init() {
    // Both programs are built up front so that drawImage only has to choose between them; a result
    // of 0 is treated as a failure.
    plainProgram = GlErrorChecker.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    maskProgram = GlErrorChecker.createProgram(VERTEX_SHADER, MASK_FRAGMENT_SHADER);
    if (plainProgram == 0 || maskProgram == 0) {
      throw new RuntimeException("Could not create image shader programs");
    }
  }

  /**
   * Same camera as VideoFrameRenderer: the quad's x range -1..1 fills the view width.
   */
  void setViewSize(int width, int height) {
    viewWidth = width;
    viewHeight = height;
    // The frustum spans x from -0.5 to 0.5 at near plane 3, and the eye sits 6 units from the
    // quad, so x from -1 to 1 fills the width at z=0. For a 1080x1920 view, aspectRatio is 0.5625
    // and the visible y range is about ±1.78.
    float aspectRatio = viewWidth / viewHeight;
    float[] frustum = new float[16];
    float[] view = new float[16];
    android.opengl.Matrix.frustumM(frustum, 0, -0.5f, 0.5f, -1.0f / aspectRatio / 2.0f, 1.0f / aspectRatio / 2.0f, 3.0f, 9.0f);
    // Because the eye is at z=-6 looking toward +z with y up, model x = -1 appears on the right of
    // the screen. That is why texture right pairs with position x = -1.
    android.opengl.Matrix.setLookAtM(view, 0, 0.0f, 0.0f, -6.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
    android.opengl.Matrix.multiplyMM(projM, 0, frustum, 0, view, 0);
  }

  /**
   * Loads the source's bitmap and uploads it into a new texture of the handle. A source that fails
   * to load leaves the handle unloaded; its error stays on the source.
   */
  static void loadTexture(Context context, GlMoviePlayer.TextureHandle handle, MediaSource source, int width, int height) {
    // A null bitmap returns before any GL object exists, so the handle keeps no texture and
    // drawImage skips the layer.
    Bitmap bitmap = source.loadBitmap(context, width, height);
    if (bitmap == null) {
      return;
    }
    Matrix flip = new Matrix();
    // Scaling y by -1 stores the image's bottom row first. After upload, v=0 is the image bottom
    // and v=1 the top.
    flip.preScale(1, -1);
    Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);

    int[] ids = new int[1];
    glGenTextures(1, ids, 0);
    GlErrorChecker.checkError("glGenTextures");
    glBindTexture(GL_TEXTURE_2D, ids[0]);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    // The GL upload copies the pixels, so the flipped copy can be recycled right after.
    GLUtils.texImage2D(GL_TEXTURE_2D, 0, flipped, 0);
    GlErrorChecker.checkError("texImage2D");
    // The texture is unbound so that later binds on this unit do not change it.
    glBindTexture(GL_TEXTURE_2D, 0);
    if (flipped != bitmap) {
      flipped.recycle();
    }
    // Tiles and crops are derived from the full-texture coordinates, so every loaded handle gets
    // them.
    handle.setBuffer(toBuffer(FULL_TEXTURE));
    handle.setTextureId(ids[0]);
  }

  void deleteTexture(GlMoviePlayer.TextureHandle handle) {
    int id = handle.getTextureId();
    // An id of 0 means nothing is loaded. The handle is reset before the delete, so a second call
    // is a no-op.
    if (id != 0) {
      handle.setTextureId(0);
      glDeleteTextures(1, new int[] {id}, 0);
      GlErrorChecker.checkError("glDeleteTextures");
    }
  }

  /**
   * Draws the layer at timeMs. A texture not loaded yet is loaded here, on the GL thread. A tile
   * source shows the tile its layer picks for this time; a mask shows the frame of the layer's
   * effect at this time.
   */
  void drawImage(VideoObject layer, GlMoviePlayer.TextureHandle texture, GlMoviePlayer.TextureHandle mask,
                 GlMoviePlayer.VertexBuffers buffers, int timeMs, float scale) {
    MediaSource source = layer.getSource();
    if (!texture.isLoaded()) {
      // The texture is loaded lazily at the view's size. If the load fails, the layer is skipped
      // this frame and retried on the next.
      loadTexture(context, texture, source, (int) viewWidth, (int) viewHeight);
      if (!texture.isLoaded()) {
        return;
      }
    }

    FloatBuffer texCoords = texture.getBuffer();
    if (layer instanceof TileIndexer) {
      // A tile layer draws only the tile chosen for timeMs; a null tile buffer skips the draw.
      texCoords = ((TilesBitmapProvider) source).getTileBuffer(((TileIndexer) layer).getTileIndex(timeMs));
      if (texCoords == null) {
        return;
      }
    }
    RectF bounds = layer.getBounds();
    if (bounds != null) {
      // The crop is applied after the tile choice, so bounds narrow inside the chosen tile.
      texCoords = cropCoords(texCoords, bounds);
    }

    FloatBuffer positions = buffers.getPositions();
    // The quad is built once per buffers object and reused. Its width is 2 and its height
    // 2/aspectRatio; a 4:3 source gives y from -0.75 to 0.75.
    if (positions == null) {
      float aspectRatio = source.getAspectRatio(context);
      if (bounds != null) {
        // With a crop, the quad takes the crop's shape. A 4:3 source cropped to half its width
        // gives aspect 4/3*0.5 = 0.667 and a half-height of 1.5.
        aspectRatio = aspectRatio * bounds.width() / bounds.height();
      }
      float half = 1f / aspectRatio;
      positions = toBuffer(new float[] {-1, -half, 1, -half, -1, half, 1, half});
      buffers.setPositions(positions);
    }

    FloatBuffer maskCoords = null;
    if (mask != null && mask.isLoaded()) {
      // The mask frame is filled for the time elapsed since the effect's start. Without an effect
      // at timeMs, the plain program draws even if a mask is loaded.
      TimelineLayer.EffectEntry effect = layer.getEffectAt(timeMs);
      if (effect != null) {
        MaskTrack.MaskFrame frame = effect.getEffect().createFrame();
        effect.getEffect().fillFrame(frame, timeMs - effect.getStartFrame());
        maskCoords = frame.getBuffer();
      }
    }

    // colorMatrix is column-major as uploaded to GLSL, so index 15 is the factor that maps source
    // alpha to output alpha.
    layer.applyTransform(modelM, colorMatrix, colorOffset, viewWidth / viewHeight, timeMs);
    // A fully transparent layer is skipped.
    if (colorMatrix[15] == 0) {
      return;
    }

    // The mask program is used only when mask coordinates exist for this draw.
    int program = maskCoords != null ? maskProgram : plainProgram;
    glUseProgram(program);
    GlErrorChecker.checkError("glUseProgram");

    glActiveTexture(GL_TEXTURE0);
    glBindTexture(GL_TEXTURE_2D, texture.getTextureId());
    glUniform1i(glGetUniformLocation(program, "u_TextureUnit"), 0);
    if (maskCoords != null) {
      glActiveTexture(GL_TEXTURE1);
      glBindTexture(GL_TEXTURE_2D, mask.getTextureId());
      glUniform1i(glGetUniformLocation(program, "u_MaskTextureUnit"), 1);
      // Unit 0 is made active again so that later texture binds, such as a lazy load on the next
      // layer, land on unit 0.
      glActiveTexture(GL_TEXTURE0);
    }

    int positionHandle = glGetAttribLocation(program, "aPosition");
    // The buffer is rewound because GL reads client arrays from the buffer's current position;
    // cropCoords, for one, leaves a buffer at its end.
    positions.position(0);
    // Each vertex has two tightly packed floats, so the stride is 2*4 = 8 bytes. The same layout
    // holds for texture and mask coordinates.
    glVertexAttribPointer(positionHandle, 2, GL_FLOAT, false, 8, positions);
    glEnableVertexAttribArray(positionHandle);

    int texHandle = glGetAttribLocation(program, "aTextureCoord");
    texCoords.position(0);
    glVertexAttribPointer(texHandle, 2, GL_FLOAT, false, 8, texCoords);
    glEnableVertexAttribArray(texHandle);

    if (maskCoords != null) {
      int maskHandle = glGetAttribLocation(program, "aMaskTextureCoord");
      maskCoords.position(0);
      glVertexAttribPointer(maskHandle, 2, GL_FLOAT, false, 8, maskCoords);
      glEnableVertexAttribArray(maskHandle);
    }
    GlErrorChecker.checkError("glVertexAttribPointer");

    android.opengl.Matrix.multiplyMM(mvpM, 0, projM, 0, modelM, 0);
    glUniformMatrix4fv(glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpM, 0);
    glUniformMatrix4fv(glGetUniformLocation(program, "u_ColorMatrix"), 1, false, colorMatrix, 0);
    glUniform4fv(glGetUniformLocation(program, "u_ColorOffset"), 1, colorOffset, 0);
    GlErrorChecker.checkError("glUniform");

    // Source-over blending, weighted by the alpha computed in the shader (colour matrix, offset
    // and mask).
    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    // Four vertices in strip order form two triangles that cover the quad.
    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    GlErrorChecker.checkError("glDrawArrays");
  }

  /**
   * Narrows texture coordinates (right-bottom, left-bottom, right-top, left-top) to the bounds,
   * given in 0..1 from the top left of the image.
   */
  private static FloatBuffer cropCoords(FloatBuffer coords, RectF bounds) {
    float[] c = new float[8];
    coords.position(0);
    coords.get(c);
    // The corners come from the vertex order: index 0 is the right u and bottom v, index 2 the
    // left u, and index 5 the top v.
    float left = c[2], right = c[0], bottom = c[1], top = c[5];
    float l = left + (right - left) * bounds.left;
    float r = left + (right - left) * bounds.right;
    // Bounds run from the image's top, which is high v because textures are uploaded flipped. For
    // the full texture with bounds (0.1, 0.25, 0.6, 0.75), this gives l=0.1, r=0.6, t=0.75 and
    // b=0.25.
    float t = top + (bottom - top) * bounds.top;
    float b = top + (bottom - top) * bounds.bottom;
    return toBuffer(new float[] {r, b, l, b, r, t, l, t});
  }

  private static FloatBuffer toBuffer(float[] values) {
    // GL reads these arrays directly, so the buffer is direct, in native byte order, 4 bytes per
    // float, and rewound to 0.
    FloatBuffer buffer = ByteBuffer.allocateDirect(4 * values.length)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();
    buffer.put(values).position(0);
    return buffer;
  }
}
