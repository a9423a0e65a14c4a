/*
 * Sets up a rating question whose title includes the app name, and three buttons that report BAD,
 * NEUTRAL or GOOD to the listener RatingItem last set. The click handlers are attached once, here,
 * and read the listener field on each click, so a rebind only swaps the listener.
 */
package app.gallery;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import res.Ids;
import res.Strings;

public class RatingHolder extends ItemHolder {

    private RatingItem.RatingListener listener;

    public RatingHolder(ViewGroup f) {
        super(f);
        final Resources resources = f.getResources();

        // The question is a format string, and the app name fills its argument.
        String s = resources.getString(Strings.ratingQuestion, resources.getString(Strings.appName));
        TextView t = (TextView) f.findViewById(Ids.ratingTitle);
        t.setText(s);

        f.findViewById(Ids.ratingBad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks made before a listener is set, or after it is set to null, are ignored.
                if (listener!=null) {
                    listener.onRated(RatingItem.RatingListener.Rating.BAD);
                }
            }
        });

        f.findViewById(Ids.ratingNeutral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null) {
                    listener.onRated(RatingItem.RatingListener.Rating.NEUTRAL);
                }
            }
        });

        f.findViewById(Ids.ratingGood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null) {
                    listener.onRated(RatingItem.RatingListener.Rating.GOOD);
                }
            }
        });

    }

    /**
     * RatingItem.bindView calls this on every bind.
     */
    public void setListener(RatingItem.RatingListener listener) {
        this.listener=listener;
    }
}
