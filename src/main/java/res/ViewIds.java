/*
 * Gives field names to view ids for an icon list, the smudge, enlarge, shrink and move buttons
 * with a size seek bar, a close and an install button, and a movie player.
 */
package res;

import com.ixneren.slideshow.R;

/**
 * View ids read through res.ViewIds.
 */
public abstract class ViewIds {
  public static final int iconList = R.id.icon_list;
  public static final int smudge_button = R.id.smudge_button;
  public static final int enlarge_button = R.id.enlarge_button;
  public static final int shrink_button = R.id.shrink_button;
  public static final int move_button = R.id.move_button;
  public static final int size_seek_bar = R.id.size_seek_bar;
  public static final int closeButton = R.id.close_button;
  public static final int installButton = R.id.install_button;
  public static final int moviePlayer = R.id.movie_player;
}
