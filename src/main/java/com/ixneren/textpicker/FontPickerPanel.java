/*
 * Manages an inline panel that lists the installed fonts in a RecyclerView, each row drawn in its
 * own typeface beside a radio button. show loads the names from TypefaceCache, sorts them with the
 * default font first and the rest alphabetically, sizes the panel and reveals it, optionally
 * sliding it up. hide slides it down and then makes it invisible. Tapping a row's name or radio
 * stores the index, notifies the listener, logs an event and rebinds the list. The adapter is
 * created in show, so show must run before reload, refresh or any selection.
 */
package com.ixneren.textpicker;

import res.Messages;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.HttpUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TypefaceCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The font picker panel..
 *
 */
public class FontPickerPanel {
  /**
   * The panel calls both methods without a null check, so a listener must be set before show or
   * any selection.
   */
  public interface FontSelectionListener {
    void onFontSelected(String fontName);
    FontModifier getFontModifier();
  }

  private Activity activity;
  /**
   * Stays null unless the public constructor was used; the add-fonts click reads it then to decide
   * who starts the picker activity.
   */
  private Fragment fragment = null;
  private View panel;

  private RecyclerView recyclerView;
  private FontListAdapter adapter;

  private TypefaceCache fontManager;
  private List fonts = new ArrayList();
  /**
   * Position of the checked row in fonts, or -1 when no font name was given, which matches no row.
   */
  private int selectedIndex;
  private FontSelectionListener listener;

  private static final String TAG = "b";
  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

  public FontPickerPanel(Fragment fragment, ViewGroup parentElement, final int requestCode) {
    this(fragment.getActivity(), parentElement, requestCode);
    // Assigned after the delegated constructor has installed the click listener, which is fine
    // because the listener reads this field only when clicked.
    this.fragment = fragment;
  }

  FontPickerPanel(final Activity activity, ViewGroup parentElement, final int requestCode) {
    this.activity = activity;
    fontManager = TypefaceCache.getInstance();

    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    // With a parent, inflate attaches the layout and returns the parent itself, hence the lookup
    // by id below; with null it returns the panel's own root.
    View view = inflater.inflate(res.Layouts.fontPanel, parentElement);

    if (parentElement == null) {
      panel = view;
    } else {
      panel = parentElement.findViewById(res.Ids.fontPanel);
    }

    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
    // The list and the add-fonts button are looked up through the view returned by inflate.
    recyclerView = (RecyclerView) view.findViewById(res.Ids.fontList);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addItemDecoration(new DividerItemDecoration(activity, layoutManager.getOrientation()));


    view.findViewById(res.Ids.addFontsButton).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The picker is opened only when a network is available; either way the click is
            // logged with the connection state.
            boolean online = HttpUtils.isNetworkAvailable(activity);
            AnalyticsHolder.getInstance().logEvent("addFontsClicked", (online ? "while online" : "while offline"));

            if (online) {
              if (fragment != null) {
                // Starting through the fragment delivers the result under requestCode to the
                // fragment instead of the activity.
                fragment.startActivityForResult(new DynamicFontPickerActivity.IntentBuilder(activity).getIntent(), requestCode);
              } else {
                activity.startActivityForResult(new DynamicFontPickerActivity.IntentBuilder(activity).getIntent(), requestCode);
              }
            } else {
              Toast.makeText(activity, Messages.noConnection, Toast.LENGTH_LONG).show();
            }
          }
        });

  }

  public void setListener(FontSelectionListener listener) {
    this.listener = listener;
  }

  public void show(String selectedFontName, int height, boolean animate) {
    loadFonts(selectedFontName);
    ((LinearLayout.LayoutParams) panel.getLayoutParams()).height = height;

    // A new adapter is created on every show, and selectFont and refresh depend on it existing.
    adapter = new FontListAdapter();
    recyclerView.setAdapter(adapter);

    recyclerView.scrollToPosition(selectedIndex);

    panel.setVisibility(View.VISIBLE);
    if (animate) {
      // Starts the panel offset by its full height, e.g. 300 px below, and eases it up to its
      // resting place over 250 ms.
      Animation a = new TranslateAnimation(0, 0, height, 0);
      a.setDuration(250);
      a.setInterpolator(decelerateInterpolator);
      panel.startAnimation(a);
    }
  }

  public void hide(final View dummyAnimationView) {
    // Does nothing when the panel is already invisible, so repeated calls start no second
    // animation.
    if (panel.getVisibility() != View.VISIBLE) {
      return;
    }
    // The panel stays visible while it slides down by its current height; the visibility of both
    // views changes only when the animation ends.
    Animation a = new TranslateAnimation(0, 0, 0, panel.getHeight());
    a.setDuration(250);
    a.setInterpolator(decelerateInterpolator);

    a.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        panel.setVisibility(View.INVISIBLE);
        dummyAnimationView.setVisibility(View.INVISIBLE);

      }
    });
    panel.startAnimation(a);
  }

  public boolean isShowing() {
    return (panel.getVisibility() == View.VISIBLE);
  }

  /**
   * Linear search; a name that is not present is logged and falls back to 0, the first row, which
   * after sorting is the default font.
   */
  private int indexOf(String fontName) {
    for (int i = 0; i < fonts.size(); i++) {
      if (fonts.get(i).equals(fontName)) {
        return i;
      }
    }


    Logger2.log(TAG, fontName + " requested but not found!");
    return 0;
  }

  private void loadFonts(String selectedFontName) {
    List fontNames = fontManager.getFontNames();
    // The same list object is refilled rather than replaced, because the adapter reads fonts
    // directly.
    fonts.clear();
    fonts.addAll(fontNames);

    // The default font always comes first, the rest alphabetically
    Collections.sort(fonts, new Comparator() {

      private int compareNames(String fName1, String fName2) {
        if (fName1.equals(fontManager.getDefaultFontName())) {
          return -1;
        }

        if (fName2.equals(fontManager.getDefaultFontName())) {
          return 1;
        }

        return fName1.compareTo(fName2);
      }

      @Override
      public int compare(Object object1, Object object2) {
        String fName1 = (String) object1;
        String fName2 = (String) object2;

        return compareNames(fName1, fName2);
      }
    });

    if (selectedFontName != null) {
      selectedIndex = indexOf(selectedFontName);
    } else {
      selectedIndex = -1;
    }
  }

  /**
   * Re-reads the font names, checks the row matching the given name and scrolls to it; the adapter
   * from an earlier show must exist.
   */
  public void reload(String newFontsDownloaded) {
    loadFonts(newFontsDownloaded);
    refresh();
    recyclerView.scrollToPosition(selectedIndex);
  }

  private void selectFont(int position, String fontName) {
    selectedIndex = position;
    // The listener is called without a null check, so setListener must come first.
    listener.onFontSelected(fontName);
    AnalyticsHolder.getInstance().logEvent("fontSelected", fontName);
    // Rebinds every row so the previously checked radio button is cleared.
    adapter.notifyDataSetChanged();
  }

  public void refresh() {
    adapter.notifyDataSetChanged();
  }

  private class FontViewHolder extends RecyclerView.ViewHolder {
    private TextView nameView;
    private RadioButton radioButton;

    FontViewHolder(View itemView) {
      super(itemView);

      nameView = (TextView) itemView.findViewById(res.Ids.fontName);
      radioButton = (RadioButton) itemView.findViewById(res.Ids.fontRadio);
    }
  }

  private class FontListAdapter extends RecyclerView.Adapter {
    @Override
    public int getItemCount() {
      return fonts.size();
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // The position is captured as final at bind time so both click handlers select the row this
      // holder showed.
      final int adapterPosition = holder.getAdapterPosition();

      final FontViewHolder viewHolder = (FontViewHolder) holder;

      final String fontName = (String) fonts.get(adapterPosition);

      // Looked up for each bind, with the listener's current FontModifier, so a refresh picks up a
      // changed modifier.
      Typeface tf = fontManager.getTypeface(fontName, listener.getFontModifier());
      viewHolder.nameView.setTypeface(tf);
      viewHolder.nameView.setText(fontName);
      boolean checked = (adapterPosition == selectedIndex);
      viewHolder.radioButton.setChecked(checked);

      viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          selectFont(adapterPosition, fontName);
        }
      });


      viewHolder.nameView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          selectFont(adapterPosition, fontName);
        }
      });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Inflated without a parent, so the RecyclerView params below are set by hand to make each
      // row fill the list's width.
      View view = activity.getLayoutInflater().inflate(res.Layouts.fontListItem, null);
      view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      ((TextView) view.findViewById(res.Ids.fontName)).setTextColor(Color.WHITE);
      return new FontViewHolder(view);
    }
  }
}
