// Stand-in for FirebaseUI Auth's FlowParameters: the settings of one sign-in flow (the app's
// name, anonymous upgrade). The stand-in runs no sign-in flow, so none is ever created.
package com.firebase.ui.auth.data.model;

public class FlowParameters {
    public final String appName;
    private final boolean enableAnonymousUpgrade;

    private FlowParameters(String appName, boolean enableAnonymousUpgrade) {
        this.appName = appName;
        this.enableAnonymousUpgrade = enableAnonymousUpgrade;
    }

    public boolean isAnonymousUpgradeEnabled() {
        return enableAnonymousUpgrade;
    }
}
