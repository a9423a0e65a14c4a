/*
 * A grid row for a native ad. Each bind replaces the ad container's content with a freshly
 * inflated ad unit and looks up its icon, text, media and call-to-action views. The ad itself may
 * arrive through setAd before or after binding.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.ixneren.common.android.gallerygrid.GridRow;
import com.ixneren.common.android.gallerygrid.ViewTypes;

import adsres.AdIds;
import adsres.AdLayouts;

public class NativeAdItem extends GridRow {

    static {
        // Runs when the class is initialized, which comes before any constructor, so the type 7
        // passed to super already has a factory when an instance exists.
        ViewTypes.registerViewType(7, new NativeAdFactory());
    }

    public interface Binding {

    }

    private LinearLayout container;

    private NativeAd ad;
    private MediaView mediaView;
    private ImageView icon;
    private TextView socialContext;
    private Button callToAction;
    private TextView title;
    private TextView body;
    private LinearLayout adView;
    private LinearLayout adChoicesContainer;

    public NativeAdItem(Binding binding) {
        super(7);
    }

    @Override
    public void bindView(ItemHolder holder) {
        LinearLayout adContainer = (LinearLayout) holder.getContainer().findViewById(AdIds.adContainer);

        container = (LinearLayout) holder.getContainer().findViewById(AdIds.adFrame);
        // The ad frame is hidden again at the start of every bind.
        container.setVisibility(View.GONE);

        adChoicesContainer = (LinearLayout) container.findViewById(AdIds.adChoicesContainer);

        // Emptying the container first keeps only one ad unit in it across rebinds.
        adContainer.removeAllViews();
        adView = (LinearLayout) LayoutInflater.from(adContainer.getContext()).inflate(AdLayouts.nativeAdUnit, adContainer, false);
        adContainer.addView(adView);

        icon = (ImageView) adView.findViewById(AdIds.adIcon);
        title = (TextView) adView.findViewById(AdIds.adTitle);
        body = (TextView) adView.findViewById(AdIds.adBody);
        mediaView = (MediaView) adView.findViewById(AdIds.adMedia);
        socialContext = (TextView) adView.findViewById(AdIds.adSocialContext);
        callToAction = (Button) adView.findViewById(AdIds.adCallToAction);

        // If setAd ran before this bind, the ad is applied now that the views exist.
        if (ad!=null) {
            onAdLoaded();
        }
    }

    private void onAdLoaded() {
    }

    /**
     * Only bindView sets icon, so it acts as a bound flag: before the first bind the ad is just
     * stored and is applied at bind time.
     */
    public void setAd(NativeAd ad) {
        this.ad = ad;
        if (icon != null) {
            onAdLoaded();
        }
    }


}
