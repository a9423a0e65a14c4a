package com.ixneren.common.android.textrendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import app.util.Pair;

/**
 * Speech bubbles that text is rendered into: 1 a rounded box, 2 an oval and 3 a thought cloud,
 * each with a tail at the lower left (lower right when mirrored).
 */
public class BubbleFactory {
  public static final int ROUNDED_BOX = 1;
  public static final int OVAL = 2;
  public static final int THOUGHT = 3;

  /** Bubble ids, in the order they are offered. */
  static final int[] IDS = {ROUNDED_BOX, OVAL, THOUGHT};

  /** Body height and tail height as fractions of the bubble width. */
  private static final float BODY_HEIGHT = 0.6f;
  private static final float TAIL_HEIGHT = 0.18f;

  /**
   * One bubble shape.
   */
  public static class Bubble {
    private final int id;

    Bubble(int id) {
      this.id = id;
    }

    /**
     * Size (Integer width, Integer height) of the area the text must fit in, for a bubble of the
     * given width.
     */
    public Pair getTextAreaSize(int width) {
      float inset = id == ROUNDED_BOX ? 0.8f : 0.68f;
      return Pair.of(Math.max(1, Math.round(width * inset)),
          Math.max(1, Math.round(width * BODY_HEIGHT * inset)));
    }

    /**
     * A new bitmap of the bubble, width wide, with the text bitmap centred in its body.
     * widthFactor scales the outline (1 normal, 0 none).
     */
    public Bitmap renderBubble(int width, Bitmap text, int color, int strokeColor, float widthFactor,
        boolean mirror) {
      int bodyHeight = Math.max(1, Math.round(width * BODY_HEIGHT));
      int height = Math.max(1, Math.round(width * (BODY_HEIGHT + TAIL_HEIGHT)));
      float stroke = width * 0.015f * widthFactor;
      float m = stroke / 2f + 1;

      Path path = new Path();
      RectF body = new RectF(m, m, width - m, bodyHeight - m);
      switch (id) {
        case OVAL:
          path.addOval(body, Path.Direction.CW);
          addTail(path, width, bodyHeight, height - m, 0.22f);
          break;
        case THOUGHT:
          path.addOval(body, Path.Direction.CW);
          float r = width * 0.05f;
          path.addCircle(width * 0.26f, bodyHeight + r * 0.6f, r, Path.Direction.CW);
          path.addCircle(width * 0.17f, bodyHeight + r * 2.4f, r * 0.6f, Path.Direction.CW);
          break;
        default:
          path.addRoundRect(body, width * 0.08f, width * 0.08f, Path.Direction.CW);
          addTail(path, width, bodyHeight, height - m, 0.15f);
          break;
      }
      path.setFillType(Path.FillType.WINDING);

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.save();
      if (mirror) {
        canvas.scale(-1, 1, width / 2f, 0);
      }
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(color);
      canvas.drawPath(path, paint);
      if (stroke > 0) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(strokeColor);
        canvas.drawPath(path, paint);
      }
      canvas.restore();
      if (text != null) {
        canvas.drawBitmap(text, (width - text.getWidth()) / 2f, (bodyHeight - text.getHeight()) / 2f, null);
      }
      return bitmap;
    }

    private static void addTail(Path path, int width, int bodyHeight, float tipY, float left) {
      Path tail = new Path();
      tail.moveTo(width * left, bodyHeight * 0.8f);
      tail.lineTo(width * (left - 0.05f), tipY);
      tail.lineTo(width * (left + 0.15f), bodyHeight * 0.8f);
      tail.close();
      path.op(tail, Path.Op.UNION);
    }
  }

  public Bubble getBubble(int id) {
    return new Bubble(id);
  }
}
