// Stand-in for the Google Mobile Ads SDK's NativeAdView: a plain FrameLayout that keeps the ad
// and the views the code registers for its parts (the stand-in SDK tracks no clicks).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;
    private View headlineView;
    private View bodyView;
    private View imageView;
    private MediaView mediaView;
    private View callToActionView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setHeadlineView(View view) {
        this.headlineView = view;
    }

    public void setBodyView(View view) {
        this.bodyView = view;
    }

    public void setImageView(View view) {
        this.imageView = view;
    }

    public void setMediaView(MediaView view) {
        this.mediaView = view;
    }

    public void setCallToActionView(View view) {
        this.callToActionView = view;
    }
}
