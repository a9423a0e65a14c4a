/*
 * A grid row that hands its rating listener to the RatingHolder it is bound to.
 */
package app.gallery;

import com.ixneren.common.android.gallerygrid.GridRow;

public class RatingItem extends GridRow {

    public interface RatingListener {
        enum Rating {
            BAD,
            NEUTRAL,
            GOOD
        }

        public void onRated(Rating rating);
    }

    /**
     * May be null, in which case the holder's buttons do nothing.
     */
    private RatingListener listener;

    public RatingItem() {
        super(2);
    }

    @Override
    public void bindView(ItemHolder holder) {
        RatingHolder h = (RatingHolder) holder;
        h.setListener(listener);
    }

    /**
     * Only stored; it reaches the holder at the next bindView.
     */
    public void setListener(RatingListener listener) {
        this.listener=listener;
    }
}
