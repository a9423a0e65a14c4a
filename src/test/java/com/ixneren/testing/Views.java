package com.ixneren.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Finds views in a view tree (root included), in layout order, as the tests look for what a
 * screen shows.
 */
public final class Views {
  private Views() {
  }

  public static List<View> findAll(View root, Predicate<View> match) {
    List<View> found = new ArrayList<>();
    collect(root, match, found);
    return found;
  }

  /** The views with this id. */
  public static List<View> findAll(View root, int id) {
    return findAll(root, v -> v.getId() == id);
  }

  /** The views of this type. */
  public static <T extends View> List<T> findAll(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (View view : findAll(root, type::isInstance)) {
      found.add(type.cast(view));
    }
    return found;
  }

  /** The view drawn once, as a frame on screen would draw it. */
  public static Bitmap draw(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  private static void collect(View view, Predicate<View> match, List<View> found) {
    if (match.test(view)) {
      found.add(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), match, found);
      }
    }
  }
}
