// Stand-in for the Google Mobile Ads SDK's NativeAd: the shape of a loaded native ad. The
// stand-in SDK loads none (AdLoader reports "no fill"), so nothing implements it.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;

import java.util.List;

public abstract class NativeAd {

    public abstract ResponseInfo getResponseInfo();

    public abstract String getAdvertiser();

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract Image getIcon();

    public abstract List<Image> getImages();

    public abstract MediaContent getMediaContent();

    public abstract AdChoicesInfo getAdChoicesInfo();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public abstract static class AdChoicesInfo {
        public abstract CharSequence getText();

        public abstract List<Image> getImages();
    }
}
