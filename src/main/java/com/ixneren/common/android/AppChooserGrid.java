/*
 * Shows a grid of apps that can handle an intent, with caller-supplied custom views placed in
 * front, and reports taps to a Listener. The caller sets the intent, package order, preferred list
 * and custom views, then calls create() once. create() builds the ordered ResolveInfo list,
 * attaches the adapter and sizes the columns from the window width. The adapter and onItemClick
 * use one index scheme: positions below customViews.size() are custom views, and the rest map to
 * resolveInfos shifted by that count.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixneren.common.android.ButtonResourceIds;
import com.ixneren.common.android.RateDialogResourceIds;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A grid of Apps suitable to be displayed in a embedded view, for example in a popup
 *
 */
public class AppChooserGrid implements AdapterView.OnItemClickListener {
  public static interface Listener {
    public void onAppSelected(String packageName, String className);
    public void onCustomSelected(int position);
  }

  private GridView gridView = null;
  private Context context;
  private Intent intent;
  private String[] packageNames;
  private List<ResolveInfo> resolveInfos;
  private List preferredPackages;
  private List<View> customViews = new ArrayList<View>();
  private Listener listener = null;

  /**
   * Keeps the entries whose package name contains name as a substring, so a name "a.b" also
   * matches "a.b.c". Input order is kept.
   */
  private static List<ResolveInfo> filterByPackage(List<ResolveInfo> resolveInfos, String name) {
    List<ResolveInfo> result = new LinkedList<ResolveInfo>();
    for (ResolveInfo info : resolveInfos) {
      if (info.activityInfo.packageName.contains(name)) {
        result.add(info);
      }
    }

    return result;
  }

  /**
   * Preferred entries, when there are any, replace the PackageManager query entirely. Each
   * packageNames entry then pulls its matches to the front, in the given order, and removes them
   * from list. An app matching two names therefore appears once, under the first, and everything
   * unmatched follows in its original order. Example: names [x, y] and list [y1, z, x1] give [x1,
   * y1, z].
   */
  private List<ResolveInfo> buildResolveInfos() {
    List<ResolveInfo> list = null;
    if (preferredPackages != null && !preferredPackages.isEmpty()) {
      // The copy keeps the caller's preferred list unchanged when removeAll below mutates list.
      list = new ArrayList<ResolveInfo>(preferredPackages);
    } else {
      PackageManager pm = context.getPackageManager();
      list = pm.queryIntentActivities(intent, 0);
    }

    List<ResolveInfo> sortedList = new ArrayList<ResolveInfo>(list.size());

    if (packageNames != null) {
      for (String name : packageNames) {
        List<ResolveInfo> sublist = filterByPackage(list, name);
        sortedList.addAll(sublist);
        list.removeAll(sublist);
      }
    }
    sortedList.addAll(list);

    return sortedList;
  }

  private ListAdapter adapter = new BaseAdapter() {

    @Override
    public int getCount() {
      return resolveInfos.size() + customViews.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Custom views are returned as they are and never recycled, since each is a single view
      // supplied by the caller.
      if (position < customViews.size()) {
        return customViews.get(position);
      } else {

        // A recycled view tagged "custom" is one of the caller's views and lacks the icon and
        // label children, so a fresh item layout is inflated instead of reusing it.
        if (convertView == null
            || (convertView.getTag() != null && convertView.getTag().equals("custom"))) {
          LayoutInflater inflater = (LayoutInflater) context.
              getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = inflater.inflate(RateDialogResourceIds.appChooserItem, null);
        }
        ImageView iconView = (ImageView) convertView.findViewById(ButtonResourceIds.icon);
        TextView labelView = (TextView) convertView.findViewById(ButtonResourceIds.label);

        PackageManager pm = context.getPackageManager();

        // Example: with 2 custom views, position 5 shows resolveInfos[3].
        ResolveInfo info = resolveInfos.get(position - customViews.size());
        iconView.setImageDrawable(info.loadIcon(pm));
        labelView.setText(info.loadLabel(pm));

        return convertView;
      }
      }
    };

  /**
   * Allowed only once. Package names and preferred packages must be set beforehand, because the
   * ordered list is built here and not rebuilt.
   */
  public View create() {
    if (gridView != null) {
      throw new IllegalStateException("create() already called");
    }

    resolveInfos = buildResolveInfos();

    gridView = new GridView(context);
    gridView.setVerticalScrollBarEnabled(false);
    gridView.setHorizontalScrollBarEnabled(false);

    gridView.setAdapter(adapter);
    gridView.setVerticalScrollBarEnabled(false);
    gridView.setHorizontalScrollBarEnabled(false);
    gridView.setOnItemClickListener(this);

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    float itemWidth = DensityUtils.dpToPx(context,100);
    float windowWidth = wm.getDefaultDisplay().getWidth();

    // The cast truncates: a 1080 px window with a 300 px item width gives 3.6, so 3 columns.
    int numberOfAppsPerLine = (int) (windowWidth / itemWidth);
    gridView.setNumColumns(numberOfAppsPerLine);

    return gridView;
  }

  public AppChooserGrid(Context context, Intent intent) {
    this.context = context;
    this.intent = intent;
  }

  public void setPackageNames(String... packageNames) {
    this.packageNames = packageNames;
  }

  public void addCustomView(View view) {
    view.setTag("custom");
    customViews.add(view);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Custom taps report the raw position, which equals the index in customViews. App taps report
    // the package and activity class so the caller can target that component.
    if (position < customViews.size()) {
      if (listener != null) {
        listener.onCustomSelected(position);

      }
    } else {
      ResolveInfo info = resolveInfos.get(position - customViews.size());
      if (listener != null) {
        listener.onAppSelected(info.activityInfo.packageName, info.activityInfo.name);
      }
    }


  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public void setPreferredPackages(List preferredPackages) {
    this.preferredPackages = preferredPackages;
  }
}
