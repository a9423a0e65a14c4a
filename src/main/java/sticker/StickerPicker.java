/*
 * Builds a tabbed sticker browser: a row of tab views above a ViewPager whose pages are grids of
 * stickers, with two fixed tabs (every sticker, and recently used) followed by one tab per visible
 * installed pack. reloadPacks gathers stickers of the filter's types from the content repository,
 * groups them by pack, orders packs by install time with the newest first, and rebuilds the tabs.
 * The pager adapter then builds one grid adapter per page from that shared state. Tab clicks and
 * page swipes both go through selectTabView, so the tab row and the pager stay in step. A grid tap
 * moves the sticker to the front of the recent list, persists it and forwards it to the listener.
 */
package sticker;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.content.ContentPackInstaller;
import app.content.ContentPackRegistry;
import app.content.ContentPackStore;
import app.content.ContentRepository;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.FacePartSticker;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;

import image.loader.ImageDownloader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stickerpicker.R;

public class StickerPicker {

  /**
   * Receives taps: a chosen sticker, or the more button together with the picker's current filter.
   */
  public static interface Listener {
    public void onStickerClick(Sticker sticker);
    public void onFilterClick(StickerFilter filter);
  }

  /**
   * Decides which sticker types are gathered (see getStickerTypes), which recently used stickers
   * are kept, and whether face-part or sticker thumbnail size is used.
   */
  public static enum StickerFilter {
    ALL_STICKERS,
    STATIC_STICKERS,
    FACE_PART
  }

  /**
   * Supplies one grid page per entry of packIds; a page's position equals its tab's index because
   * both are built from packIds in the same order.
   */
  private class StickerPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * Holds the adapter of the page at position 1, the RECENT tab, so a tap on any page can
     * refresh the recent grid after recentStickers is reordered.
     */
    private StickerGridAdapter currentAdapter;

    private StickerPagerAdapter(Context context) {
      this.context = context;
    }

    @Override
    public int getCount() {
      // While disabled the pager reports no pages, so setEnabledState plus notifyDataSetChanged
      // empties or refills it.
      if (isEnabled()) {
        return packIds.size();
      }

      return 0;
    }

    @Override
    public int getItemPosition(Object object) {
      // returning POSITION_NONE will destroy current views and make viewpager recreate the whole pager.
      return POSITION_NONE;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      GridView stickerGrid = (GridView) LayoutInflater.from(context)
              .inflate(R.layout.sticker_picker_grid, container, false);

      // Column width equals the square cell size that getView gives each sticker view.
      stickerGrid.setColumnWidth(stickerSize);

      String tab = (String) packIds.get(position);
      stickerGrid.setTag(tab);
      stickerGrid.setBackgroundResource(R.color.sticker_grid_background);

      // ALL and RECENT have no catalog pack, so only real pack pages can get a custom background.
      ContentPack pack = null;
      if (!tab.equals(ALL) && !tab.equals(RECENT)) {
        pack = catalog.getPackById(tab);
      }
      if (pack != null) {
        String backgroundColor = pack.getBackgroundColor();

        if (backgroundColor != null) {
          // A malformed color string makes parseColor throw; the page keeps the default background
          // and the pack id and color are reported.
          try {
            stickerGrid.setBackgroundColor(Color.parseColor(backgroundColor));
          } catch (IllegalArgumentException e) {
            MessageLogger mlogger = ReporterHolder.getReporter();
            mlogger.setValue("packId", tab);
            mlogger.setValue("color", backgroundColor);
            mlogger.logException(e);
          }
        }
      }

      final StickerGridAdapter adapter = new StickerGridAdapter(context, tab);
      stickerGrid.setAdapter(adapter);
      // packIds always holds RECENT at index 1, so this captures the recent grid's adapter.
      if (position == 1) {
        currentAdapter = adapter;
      }

      stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The sticker is removed first so it appears only once, then inserted at the front,
          // recorded and saved in the background; the listener set through setListener is called
          // last.
          Sticker sticker = adapter.getStickerAt(position);
          if (sticker != null && view.getTag() != null) {
            recentStickers.remove(sticker);
            recentStickers.add(0, sticker);
            recentStore.markRecentlyUsed(sticker.getId());
            recentStore.saveAsync(context);

            if (currentAdapter != null) {
              currentAdapter.notifyDataSetChanged();
            }
            listener.onStickerClick(sticker);
          }

        }
      });

      container.addView(stickerGrid);
      return stickerGrid;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }
  }

  /**
   * Grid adapter over one tab's stickers, fetched once at construction; for ALL and RECENT the
   * list is the picker's shared list, so changes to recentStickers appear after
   * notifyDataSetChanged.
   */
  private class StickerGridAdapter extends BaseAdapter {
    private String tabId;
    private List stickers;
    private Context context;

    public StickerGridAdapter(Context context, String tab) {
      tabId = tab;
      this.stickers = getStickersForTab(context, tab);
      this.context = context;
    }

    public Sticker getStickerAt(int position) {
      return (Sticker) getItem(position);
    }

    @Override
    public int getCount() {
      return stickers.size();
    }

    @Override
    public Object getItem(int position) {
      return stickers.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Sticker sticker = (Sticker) getItem(position);

      // A null entry gives no cell view and only a warning.
      if (sticker == null) {
        Logger2.warn(logTag, "called with bad sticker position: " + position);
        return null;
      }

      StickerView stickerView;

      // Recycled cells are reused, and their layout is rebuilt only when stickerSize no longer
      // matches their width.
      if (convertView == null) {
        stickerView = new StickerView(context);
        stickerView.setLayoutParams(new AbsListView.LayoutParams(stickerSize, stickerSize));
        stickerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      } else {
        stickerView = (StickerView) convertView;
        if (stickerView.getLayoutParams().width != stickerSize) {
          stickerView.setLayoutParams(new AbsListView.LayoutParams(stickerSize, stickerSize));
        }
      }
      // The new badge is drawn by StickerView only when this flag is set and the view has a tag.
      stickerView.setNew(mediaRepository.isNewItem(sticker.getId()));

      ContentItem.ContentItemType type = ContentItem.getStickerType(sticker);

      stickerView.setSticker(sticker);
      // The loader is created lazily, and again after release has cleared it.
      ensureImageLoader(context);

      // Bundled stickers decode from resources. Animated ones load their sprite sheet, not the
      // still image URI, at full size, since StickerView cuts its frames by their pixel size.
      if (sticker.getUri().isFromResources()) {
        if (type == ContentItem.ContentItemType.ANIMATED_STICKER) {
          AnimatedSticker lsticker = (AnimatedSticker) sticker;
          imageLoader.loadResourceScaled(lsticker.getSpriteUri().getResourceId(context), stickerView, 1.0f);
        } else {
          imageLoader.loadResourceScaled(sticker.getUri().getResourceId(context), stickerView, imageScale);
        }
      } else {
        // Downloaded stickers live under a pack file path built from the type and file name; see
        // getStickerKey.
        String stickerKey = getStickerKey(sticker);

        // Animated sprite sheets pass false for lcache; every other type passes true.
        boolean lcache = type != ContentItem.ContentItemType.ANIMATED_STICKER;

        imageLoader.loadFileScaled(AppStoragePaths.getPackFile(context, stickerKey), stickerView, imageScale, lcache, new ImageDownloader.ImageCallback() {
          @Override
          public void onError(ErrorType type) {
            // Only network errors are reported, and only on pack tabs, so the same sticker shown
            // under ALL or RECENT is not reported again.
            if (type == ErrorType.NETWORK_ERROR) {
              if (!tabId.equals(ALL) && !tabId.equals(RECENT)) {
                ReporterHolder.getReporter().logException(new IllegalStateException("Image file gone for sticker [" + sticker.getId() + "]"));
              }
            }
          }

          @Override
          public void onComplete() {

          }
        });
      }


      return stickerView;
    }


  }

  private static final String logTag = "a";
  /**
   * Tags of the two fixed tabs; they share one id space with pack ids in packIds and in tab view
   * tags.
   */
  private static final String ALL = "all";
  private static final String RECENT = "recent";

  private View root;
  private LinearLayout tabLayout;

  private Listener listener;
  private View moreButton;
  private String selectedTab = ALL;
  private View selectedView = null;
  private ImageDownloader imageLoader;
  /**
   * Recently used stickers, most recent first, already filtered to the picker's filter.
   */
  private List recentStickers = new LinkedList();
  private ViewPager pager;
  private StickerPagerAdapter pagerAdapter;
  /**
   * Tab order: ALL, RECENT, then visible installed pack ids; tab views, pager pages and this list
   * share indexes.
   */
  private List packIds;
  /**
   * Square cell size in pixels, density-scaled in init before any image loader is created.
   */
  private int stickerSize;
  private Catalog catalog;
  private ContentPackStore recentStore;
  private ContentRepository mediaRepository;
  private boolean enabled = true;
  private boolean showMoreButton;
  private StickerFilter filter;
  /**
   * Every non-hidden sticker once, in pack order; the list behind the ALL tab.
   */
  private List allStickers;
  /**
   * Pack id mapped to that pack's non-hidden stickers of the filter's types; packs left empty are
   * absent.
   */
  private Map stickersByPack;
  private float imageScale = AppInfo.getDefaultImageScale();
  /**
   * First pack tab seen at the previous reload, used to jump to a newly installed pack.
   */
  private String previousFirstPack = null;

  public StickerPicker(Context context, ViewGroup parent) {
    this(context, parent, true, StickerFilter.ALL_STICKERS);
  }

  /**
   * Filter and button flag must be set before init, which reads both.
   */
  public StickerPicker(Context context, ViewGroup parent, boolean showMoreButton, StickerFilter filter) {
    this.filter = filter;
    this.showMoreButton = showMoreButton;
    init(context, parent);
  }

  /**
   * The capacity is derived from the thumbnail size; for example, a result of {4, 6} gives 4 * (6
   * + 2) = 32.
   */
  private void ensureImageLoader(Context context) {
    if (imageLoader == null) {
      int[] thumbSize = AppInfo.getThumbnailSize(context, stickerSize);
      int capacity = thumbSize[0] * (thumbSize[1]+2);
      imageLoader = new ImageDownloader(context, "stkrpkr", capacity);
    }

  }
  /**
   * Hidden first, then shown only when the unlocker reports a downloadable pack of a covered type:
   * face parts for FACE_PART, static stickers otherwise, plus animated ones for ALL_STICKERS.
   */
  private void updateMoreButton(Context context) {
    if (!showMoreButton) {
      return;
    }
    moreButton.setVisibility(View.GONE);

    boolean show = false;

    if (filter == StickerFilter.FACE_PART) {
      show = ContentPackRegistry.getInstance().getUnlocker().hasDownloadablePackOfType(context, ContentItem.ContentItemType.FACE_PART);
    } else {
      show = ContentPackRegistry.getInstance().getUnlocker().hasDownloadablePackOfType(context, ContentItem.ContentItemType.STICKER);
      if (filter == StickerFilter.ALL_STICKERS) {
        show |= ContentPackRegistry.getInstance().getUnlocker().hasDownloadablePackOfType(context, ContentItem.ContentItemType.ANIMATED_STICKER);
      }
    }

    if (show) {

      moreButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onFilterClick(filter);
        }
      });
      moreButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Inflates a titled tab for the fixed ALL and RECENT entries; pack tabs use an icon-only layout
   * instead.
   */
  private View addTabWithIcon(Context context, LayoutInflater inflater, int iconResId, int titleResId, String tag) {
    View tab = inflater.inflate(R.layout.sticker_picker_tab_titled, null);

    ImageView icon = (ImageView) tab.findViewById(R.id.tab_icon);
    icon.setImageResource(iconResId);

    TextView title = (TextView) tab.findViewById(R.id.tab_title);
    title.setText(titleResId);

    return addTabView(context, tab, tag);

  }

  /**
   * One shared listener for all tabs; each tab's tag identifies which one was clicked.
   */
  private View.OnClickListener tabClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      selectTabByTag((String)v.getTag());
    }
  };
  /**
   * Tabs are square, sized from a dimension resource, and appended in the order they are added,
   * which must match packIds.
   */
  private View addTabView(Context context, View tab, String tag) {
    tab.setOnClickListener(tabClickListener);
    tab.setTag(tag);
    int size = (int) context.getResources().getDimension(R.dimen.sticker_picker_tab_size);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
    tabLayout.addView(tab, params);
    return tab;
  }

  /**
   * A tab with a null tag still gets the selected state but leaves selectedTab unchanged; the
   * focus request asks the tab row to bring the tab into view.
   */
  private void selectTabView(View selected) {
    if (selectedView != null) {
      selectedView.setSelected(false);
    }
    selected.setSelected(true);
    selectedView = selected;

    String tag = (String) selected.getTag();
    if (tag != null) {
      selectedTab = tag;
    }

    tabLayout.requestChildFocus(selected, selected);
  }

  /**
   * Under FACE_PART, a pack with more than one tag is hidden even if the pack itself is marked as
   * shown.
   */
  private boolean isPackVisible(ContentPack pack) {
    if (pack.isShownInStickerPicker()) {
      if(filter == StickerFilter.FACE_PART && pack.getTags().size() > 1) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Pack tabs get a copy sorted newest install first through getPackLastUsed; ALL and RECENT
   * return the shared lists themselves, uncopied and unsorted.
   */
  private List getStickersForTab(final Context context, String tab) {
    List recentList;
    Comparator<Sticker> recentComparator = new Comparator<Sticker>() {
      @Override
      public int compare(Sticker sticker1, Sticker sticker2) {
        Long time1 = getPackLastUsed(context, sticker1);
        Long time2 = getPackLastUsed(context, sticker2);
        return time2.compareTo(time1);
      }
    };

    if (tab.equals(ALL)) {

      recentList = allStickers;

    } else if (tab.equals(RECENT)){
      recentList = recentStickers;

    } else {
      recentList = new ArrayList((Collection) stickersByPack.get(tab));
      Collections.sort(recentList, recentComparator);
    }

    return recentList;
  }

  /**
   * A pack with no recorded install time counts as 0, so its stickers sort last.
   */
  private long getPackLastUsed(Context context, Sticker sticker) {
    ContentItem item = ContentRepository.getInstance(context).getItem(sticker.getId());
    Long lastUsed = ContentPackRegistry.getInstance().getInstaller().getInstallTime(item.getContentPackId());
    return lastUsed == null ? 0 : lastUsed;
  }

  /**
   * Merges the repository's per-type maps into one list per pack; for example, under ALL_STICKERS
   * a pack with 3 static and 2 animated stickers gets 5 entries, static first, before hidden ones
   * are dropped. The first list is copied so that addAll never changes the repository's list.
   */
  private Map buildStickersByPack() {
    Map result = new HashMap();

    Map allByPack = new HashMap();
    ContentItem.ContentItemType[] types = getStickerTypes();
    for (ContentItem.ContentItemType stickerType : types) {
      Map thisTypeByPack = mediaRepository.getPackItemsByType(stickerType);
      for (String packId : (Set<String>)thisTypeByPack.keySet()) {
        if (allByPack.get(packId) == null) {
          allByPack.put(packId, new ArrayList((List)thisTypeByPack.get(packId)));
        } else {
          ((List)allByPack.get(packId)).addAll((List)thisTypeByPack.get(packId));
        }
      }
    }


    for (Map.Entry<String, List> entry : (Set<Map.Entry<String, List>>) allByPack.entrySet()) {
      List stickerList = entry.getValue();
      List filteredList = new ArrayList(stickerList.size());
      for(Sticker sticker : (List<Sticker>)stickerList) {
        if (!sticker.isHidden()) {
          filteredList.add(sticker);
        }
      }

      if (!filteredList.isEmpty()) {
        result.put(entry.getKey(), filteredList);
      }

    }

    return result;
  }

  /**
   * Order matters: the cell size must be known before the image loader is made, and reloadPacks
   * runs before the pager exists, so its pager-dependent steps are skipped until the adapter is
   * attached below.
   */
  private void init(Context context, ViewGroup parent) {

    mediaRepository = ContentRepository.getInstance(context);

    if (filter == StickerFilter.FACE_PART) {
      stickerSize = (int) context.getResources().getDimension(R.dimen.face_part_thumb_size);
    } else {
      stickerSize = (int) context.getResources().getDimension(R.dimen.sticker_thumb_size);
    }
    stickerSize = AppInfo.scaleForDensity(context, stickerSize);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View sticker_picker = inflater.inflate(R.layout.sticker_picker, parent);
    // With a parent, inflate attaches the layout and returns the parent, so the root must be found
    // by id; with no parent the inflated view is the root.
    if (parent == null) {
      root = sticker_picker;
    } else {
      root = parent.findViewById(R.id.sticker_picker_root);
    }

    recentStore = ContentPackStore.getInstance(context);

    catalog = CatalogProvider.getInstance(context).getCatalog();

    tabLayout = (LinearLayout) root.findViewById(R.id.sticker_picker_tabs);

    //init recent stickers
    for (String recentId : (List<String>) recentStore.getRecentlyUsed()) {
      Sticker sticker = mediaRepository.getSticker(recentId);
      if (sticker != null) {
        if ((filter == StickerFilter.FACE_PART && sticker instanceof FacePartSticker)
                || (filter == StickerFilter.ALL_STICKERS && !(sticker instanceof FacePartSticker))) {
          recentStickers.add(sticker);
          continue;
        }
      }
      if (sticker != null && filter == StickerFilter.STATIC_STICKERS && !(sticker instanceof AnimatedSticker) && !(sticker instanceof FacePartSticker)) {
        recentStickers.add(sticker);
      }
    }


    // moreButton stays null without the button; updateMoreButton returns before touching it in
    // that case.
    if (showMoreButton) {
      moreButton = root.findViewById(R.id.sticker_picker_more);
    }

    reloadPacks(context);

    pager  =(ViewPager) root.findViewById(R.id.sticker_picker_pager);
    pagerAdapter = new StickerPagerAdapter(context);
    pager.setAdapter(pagerAdapter);
    // A swipe selects the tab at the same index, keeping the tab row in step with the pager.
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        View view = tabLayout.getChildAt(position);
        selectTabView(view);
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {}

      @Override
      public void onPageScrollStateChanged(int arg0) {}
    });

    selectTabByTag(selectedTab);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void trimCache (int level) {
    if (imageLoader != null) {
      imageLoader.clearMemory(level);
    }
  }
  /**
   * Because getItemPosition returns POSITION_NONE, notifying makes the pager rebuild its pages;
   * dropping the loader lets ensureImageLoader create a fresh one on the next cell.
   */
  public void release() {
    pagerAdapter.notifyDataSetChanged();
    imageLoader = null;
  }

  /**
   * Rebuilds the pack data, packIds and tab views, then refreshes the pager and the selection; it
   * can be called again later to pick up newly installed packs.
   */
  public void reloadPacks(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    final ContentPackInstaller installer = ContentPackRegistry.getInstance().getInstaller();

    stickersByPack = buildStickersByPack();

    // Newest install first; a missing install time counts as 0, so those packs go last.
    List<String> sortedPackIds = new ArrayList(stickersByPack.keySet());
    Collections.sort(sortedPackIds, new Comparator<String>() {
      @Override
      public int compare(String packId1, String packId2) {
        Long time1 = installer.getInstallTime(packId1);
        Long time2 = installer.getInstallTime(packId2);
        if (time1 == null) {
          time1 = 0L;
        }
        if (time2 == null) {
          time2 = 0L;
        }
        return time2.compareTo(time1);
      }
    });

    // The ordered set keeps a sticker found in several packs once, at the position of its newest
    // pack.
    Set itemsInAMST = new LinkedHashSet();
    for(String packId : sortedPackIds) {
      itemsInAMST.addAll((List)stickersByPack.get(packId));
    }
    allStickers = new ArrayList(itemsInAMST);

    packIds = new ArrayList(sortedPackIds.size() + 2);
    packIds.add(ALL);
    packIds.add(RECENT);

    for (String packId : sortedPackIds) {
      ContentPack pack = catalog.getPackById(packId);
      // A pack needs a catalog entry, visibility and installation to get a tab, yet its stickers
      // are still in allStickers and so appear under ALL.
      if (pack != null && isPackVisible(pack) && installer.isInstalled(packId)) {
        packIds.add(packId);
      }

    }

    tabLayout.removeAllViews();
    addTabWithIcon(context, inflater, R.drawable.ic_tab_all, R.string.tab_all, ALL);
    addTabWithIcon(context, inflater, R.drawable.ic_tab_recent, R.string.tab_recent, RECENT);

    // Starts at index 2 because the two fixed tabs were added above, keeping tab and packIds
    // indexes aligned.
    for(int i = 2; i < packIds.size(); i++) {
      View tab = inflater.inflate(R.layout.sticker_picker_tab, null);

      String packId = (String) packIds.get(i);
      addTabView(context, tab, packId);

      ImageView icon = (ImageView) tab.findViewById(R.id.tab_icon);
      AssetUri assetUri = catalog.getPackById(packId).getIconUri();
      // If the icon resource cannot be resolved, the tab stays without an icon and the error is
      // logged and reported.
      try {
        icon.setImageResource(assetUri.getResourceId(context));
      } catch (Exception e) {
        Logger2.error(logTag, "No icon for [" + assetUri + "]", e);
        ReporterHolder.getReporter().logException(e);
      }
    }
    // pager is null during the call from init.
    if (pager != null) {
      pagerAdapter.notifyDataSetChanged();
    }
    // Jumps to a pack that has become first; for example, if P1 was first and a newer P2 is
    // installed, selectedTab becomes P2. The first reload only records the pack.
    if (packIds.size() > 2) {
      String newFirstPack = (String) packIds.get(2);
      if (previousFirstPack != null && !previousFirstPack.equals(newFirstPack)) {
        selectedTab = newFirstPack;
      }
      previousFirstPack = newFirstPack;
    }
    updateMoreButton(context);
    if (pager != null) {
      selectTabByTag(selectedTab);
    }
  }

  /**
   * Tab index and page index match, so the found tab's index drives the pager; an unknown tag is
   * reported and the selection is left as it was. pager must already exist.
   */
  public void selectTabByTag(String tag) {
    for (int i = 0; i < tabLayout.getChildCount(); i++) {
      View tabview = tabLayout.getChildAt(i);
      if (tabview.getTag().equals(tag)) {
        selectTabView(tabview);
        pager.setCurrentItem(i);
        return;
      }
    }
    ReporterHolder.getReporter().logException(new IllegalStateException(tag+" selected but not found"));
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Only a real change notifies the pager, which then shows either all pages or none.
   */
  public void setEnabledState(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      pagerAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Enabling refills the pager before the root becomes visible.
   */
  public void show() {
    setEnabledState(true);

    root.setVisibility(View.VISIBLE);

    // scroll the selected tab into view on a later pass of the message loop
    Handler handler = new Handler();
    // Posting defers the scroll until after the tab row has been laid out.
    handler.post(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
          View tabview = tabLayout.getChildAt(i);
          if (tabview.getTag().equals(selectedTab)) {
            tabLayout.requestChildFocus(tabview, tabview);
            return;
          }
        }
      }
    });
  }

  public View getView() {
    return root;
  }

  public String getSelectedTab() {
    return selectedTab;
  }

  /**
   * For example, a static sticker whose URI name is cat.png gets its type value followed by
   * /cat.png; animated stickers use the sprite sheet's name instead.
   */
  public final String getStickerKey(Sticker sticker) {
    ContentItem.ContentItemType type = ContentItem.getStickerType(sticker);
    String key;
    if (type == ContentItem.ContentItemType.ANIMATED_STICKER) {
      key = type.getValue() + "/" + ((AnimatedSticker) sticker).getSpriteUri().getName();
    } else {
      key = type.getValue() + "/" + sticker.getUri().getName();
    }
    return key;
  }

  /**
   * FACE_PART is the fallback for any filter not matched above.
   */
  public ContentItem.ContentItemType[] getStickerTypes() {
    if(filter == StickerFilter.ALL_STICKERS) {
      return new ContentItem.ContentItemType[] {ContentItem.ContentItemType.STICKER, ContentItem.ContentItemType.ANIMATED_STICKER};
    } else if(filter == StickerFilter.STATIC_STICKERS) {
      return new ContentItem.ContentItemType[] {ContentItem.ContentItemType.STICKER};
    }
    return new ContentItem.ContentItemType[] {ContentItem.ContentItemType.FACE_PART};
  }
  /**
   * Disabling empties the pager, and release drops the image loader, so showing again reloads
   * thumbnails.
   */
  public void hide() {
    setEnabledState(false);
    release();
    root.setVisibility(View.GONE);
  }

}
