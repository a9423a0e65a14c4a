// Stand-in for the Google Mobile Ads SDK's RequestConfiguration: the test device ids the code
// registers are taken and not kept, since the stand-in requests no ads.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {

    private RequestConfiguration() {
    }

    public static class Builder {
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
