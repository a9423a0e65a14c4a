/*
 * Aliases eight layout resource ids from R, each constant named exactly like its R.layout entry.
 * The class is abstract and has only static fields, so it is read without an instance.
 */
package ids;

import com.ixneren.slideshow.R;

/**
 * Layout ids read through ids.LayoutIds.
 */
public abstract class LayoutIds {
  public static final int content_grid = R.layout.content_grid;
  public static final int empty_card = R.layout.empty_card;
  public static final int fragment_document_list = R.layout.fragment_document_list;
  public static final int gallery_card = R.layout.gallery_card;
  public static final int promo_card = R.layout.promo_card;
  public static final int restriction_dialog = R.layout.restriction_dialog;
  public static final int sale_card = R.layout.sale_card;
  public static final int whats_new_card = R.layout.whats_new_card;
}
