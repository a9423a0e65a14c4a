// Stand-in for the Google Mobile Ads SDK's MediaContent: the video or image of a native ad, a
// type only (no native ad ever loads).
package com.google.android.gms.ads;

public interface MediaContent {
}
