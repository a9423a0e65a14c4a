// Stand-in for the Facebook SDK's AppInviteContent: the app link an invite points at, taken and
// not kept, since the stand-in AppInviteDialog never shows an invite.
package com.facebook.share.model;

public final class AppInviteContent {

    private AppInviteContent() {
    }

    public static final class Builder {
        public Builder setApplinkUrl(String applinkUrl) {
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent();
        }
    }
}
