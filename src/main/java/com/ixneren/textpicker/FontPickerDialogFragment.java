/*
 * Shows a dialog with a grid of rendered text style previews and reports the user's choice to a
 * FontDialogListener. Tapping a cell maps its position through getStyleIds and reports that id.
 * The cancel button or any other dismissal reports onCancelled. The notified flag is reset in
 * onCreateDialog and shared by onItemClick and closeAndNotify, so a selection and the dismissal it
 * triggers produce one report. Nothing is reported unless setListener was called first.
 */
package com.ixneren.textpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixneren.common.android.textrendering.TextStylePresets;

/**
 * A dialog that shows a grid of text style previews to pick from.
 *
 */
public class FontPickerDialogFragment extends androidx.fragment.app.DialogFragment implements AdapterView.OnItemClickListener {
  private TextStylePresets renderer = new TextStylePresets();
  private FontDialogListener listener;
  /**
   * True once the listener has been told of a selection or cancel for the current dialog.
   */
  private boolean notified;

  public interface FontDialogListener {
    void onFontIndexSelected(int fontIndex);

    void onCancelled();
  }

  public class FontGridAdapter extends BaseAdapter {
    private Context context;

    public FontGridAdapter(Context context) {
      this.context = context;
    }

    @Override
    public int getCount() {
      return renderer.getStyles().size();
    }

    @Override
    public Object getItem(int position) {
      // Rows are never looked up through the adapter; onItemClick maps the position to a style id
      // itself.
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ImageView iv = (ImageView) convertView;
      int padding = (int) getResources().getDimension(res.Dimens.stylePreviewPadding);
      // The padding is subtracted from both sides, e.g. a preview size of 100 with padding 8 gives
      // 84, used for both the cell and the bitmap.
      int size = (int) getResources().getDimension(res.Dimens.stylePreviewSize) - padding * 2;

      // Recycled views already carry their layout params, padding and scale type, so only new
      // views are set up.
      if (iv == null) {
        iv = new ImageView(context);
        iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
        iv.setPadding(padding, padding, padding, padding);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      }

      // A fresh bitmap is drawn for each bind, with the style at the origin and a scale of 1.0.
      Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      TextStylePresets.Style tr = (TextStylePresets.Style) renderer.getStyles().get(position);
      tr.draw(b, 0, 0, 1.0f, false);

      iv.setImageBitmap(b);
      return iv;
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    notified = false;
    View view = getActivity().getLayoutInflater().inflate(res.Layouts.styleDialog, null);

    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    // The null listener is replaced in the OnShowListener, because AlertDialog only creates its
    // buttons once it is shown.
    b.setNegativeButton(android.R.string.cancel, null);
    b.setView(view);
    final AlertDialog dialog = b.create();
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    GridView grid = (GridView) view.findViewById(res.Ids.styleGrid);
    grid.setAdapter(new FontGridAdapter(getActivity()));
    grid.setOnItemClickListener(this);

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        Button b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        b.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            closeAndNotify();
          }
        });
      }
    });

    // A dismissal not preceded by a selection or cancel reports onCancelled to the listener.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        closeAndNotify();
      }
    });
    return dialog;
  }

  public void setListener(FontDialogListener listener) {
    this.listener = listener;
  }

  /**
   * Runs from the cancel button and again from the onDismiss that dismiss triggers; the flag keeps
   * the second run from reporting a second cancel.
   */
  private void closeAndNotify() {
    if (listener != null && !notified) {
      notified = true;
      listener.onCancelled();
    }
    this.dismiss();
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {

    if (listener != null) {
      // The grid position indexes getStyleIds, so that array must be in the same order as
      // getStyles, which fills the grid.
      int fontIndex = renderer.getStyleIds()[position];
      listener.onFontIndexSelected(fontIndex);
    }

    // Set before dismiss so the resulting onDismiss does not also report a cancel.
    notified = true;
    this.dismiss();
  }
}
