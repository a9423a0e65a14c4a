package res;

import com.ixneren.slideshow.R;

/**
 * Message string ids read through res.Messages.
 */
public abstract class Messages {
  public static final int noConnection = R.string.textpicker_no_connection;
}
