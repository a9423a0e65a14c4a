// Stand-in for the Google Mobile Ads SDK's InitializationStatus: the state of each mediation
// adapter by class name (the stand-in SDK has none).
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
