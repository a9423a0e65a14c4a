package houseads;

import android.app.Activity;
import android.content.Context;

import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.ads.lib.Offer;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.IxnerenAppInfo;

import app.gallery.ImageRowItem;
import image.loader.ImageDownloader;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Places cells promoting apps that are not installed (the maker's collage maker, face editor and
 * face changer, and the apps of the house-ads offers) among the cells of a grid list: the last cell
 * of row firstAdRow and of every rowInterval-th row after it, one app each. The listener picks the
 * app for a slot and builds its cell. Cell positions count ad cells too; getAdOffset tells how many
 * ads come before a position.
 */
public class InlineAdController {

  /**
   * Told about the ads; it has no callbacks of its own yet.
   */
  public interface Callback {
  }

  public interface Listener {
    /**
     * The app to promote next, out of candidates (package names); null for none.
     */
    String pickPackage(List candidates);

    /**
     * Puts the cell promoting pkg into column columnIx of row; false leaves the slot to a document.
     */
    boolean addAdItem(String pkg, ImageRowItem row, int columnIx);
  }

  private final int firstAdRow;
  private final int rowInterval;
  private final Listener listener;
  private List<String> candidates = new ArrayList<String>();
  private final TreeSet<Integer> adPositions = new TreeSet<Integer>();

  /**
   * badgeRes is the badge of the ad cells; the list sets the badges itself.
   */
  public InlineAdController(Activity activity, int firstAdRow, int rowInterval, int badgeRes, Callback callback,
      Listener listener) {
    this.firstAdRow = firstAdRow;
    this.rowInterval = rowInterval;
    this.listener = listener;
  }

  /**
   * Keys of ad cells start with this prefix, "ad:<package>:", so they are told apart from document
   * names.
   */
  public static String getKeyPrefix(String pkg) {
    return "ad:" + pkg + ":";
  }

  /**
   * The offer's package: ".x" stands for "com.ixneren.x"; ids that are links have none.
   */
  public static String getPackage(Offer offer) {
    String id = offer.getId();
    if (id == null || id.isEmpty() || id.startsWith("http")) {
      return null;
    }
    return id.charAt(0) == '.' ? "com.ixneren" + id : id;
  }

  private static Offer findOffer(String pkg) {
    IxnerenAds ads = IxnerenAds.get();
    if (ads == null || ads.getOffers() == null) {
      return null;
    }
    for (Offer offer : ads.getOffers()) {
      if (pkg.equals(getPackage(offer))) {
        return offer;
      }
    }
    return null;
  }

  /**
   * The cell for pkg showing its offer's image (a downloaded file), or null when there is none.
   */
  public static ImageRowItem.ToggleCell createAdCell(ImageDownloader imageLoader, String pkg, boolean checked) {
    Offer offer = findOffer(pkg);
    if (offer == null || offer.getImageUrl() == null) {
      return null;
    }
    return new ImageRowItem.ToggleCell(imageLoader, offer.getImageUrl(), checked);
  }

  private void addCandidate(Context context, String pkg) {
    if (pkg != null && !candidates.contains(pkg) && !pkg.equals(context.getPackageName())
        && !AppInfo.isPackageInstalled(context, pkg)) {
      candidates.add(pkg);
    }
  }

  /**
   * Starts a new layout of the list: forgets the placed ads and takes the apps not installed.
   */
  public void init(Context context) {
    adPositions.clear();
    candidates = new ArrayList<String>();
    addCandidate(context, IxnerenAppInfo.COLLAGE_MAKER.getPackageName());
    addCandidate(context, IxnerenAppInfo.FACE_EDITOR.getPackageName());
    addCandidate(context, IxnerenAppInfo.FACE_CHANGER2.getPackageName());
    IxnerenAds ads = IxnerenAds.get();
    if (ads != null && ads.getOffers() != null) {
      for (Offer offer : ads.getOffers()) {
        addCandidate(context, getPackage(offer));
      }
    }
  }

  public boolean isLoaded() {
    return !candidates.isEmpty();
  }

  /**
   * Fills the cell at column of row (the rowIndex-th row of the list) with an ad when it is an ad
   * slot and an app is left to show. Returns whether it did.
   */
  public boolean tryFillSlot(Activity activity, int rowIndex, int documentCount, ImageRowItem row, int columns,
      int column, int cellPosition) {
    boolean adRow = rowIndex >= firstAdRow && (rowIndex - firstAdRow) % rowInterval == 0;
    if (!adRow || column != columns - 1 || candidates.isEmpty()) {
      return false;
    }
    String pkg = listener.pickPackage(new ArrayList<String>(candidates));
    if (pkg == null) {
      return false;
    }
    // Each app once per layout; one whose cell can't be made is skipped.
    candidates.remove(pkg);
    if (!listener.addAdItem(pkg, row, column)) {
      return false;
    }
    adPositions.add(cellPosition);
    return true;
  }

  /**
   * The number of ad cells placed before position.
   */
  public int getAdOffset(int position) {
    return adPositions.headSet(position).size();
  }

  public void release() {
    adPositions.clear();
    candidates = new ArrayList<String>();
  }
}
