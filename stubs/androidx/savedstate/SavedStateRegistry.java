// Stand-in for androidx.savedstate.SavedStateRegistry (AndroidX SavedState library), as
// app.savedstate.SavedStateRestarter drives it. Nothing in this program registers a state
// provider, so the registry carries the component states it restored over to the next save.
package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

public final class SavedStateRegistry {

    private static final String SAVED_COMPONENTS_KEY = "androidx.lifecycle.BundlableSavedStateRegistry.key";

    private boolean attached;
    private boolean restored;
    private Bundle restoredState;

    public SavedStateRegistry() {
    }

    public void performAttach(Lifecycle lifecycle) {
        if (attached) {
            throw new IllegalStateException("SavedStateRegistry was already attached.");
        }
        attached = true;
    }

    public void performRestore(Bundle savedState) {
        if (!attached) {
            throw new IllegalStateException("You must call performAttach() before calling performRestore(Bundle).");
        }
        if (restored) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        restoredState = savedState == null ? null : savedState.getBundle(SAVED_COMPONENTS_KEY);
        restored = true;
    }

    public void performSave(Bundle outBundle) {
        Bundle components = new Bundle();
        if (restoredState != null) {
            components.putAll(restoredState);
        }
        if (!components.isEmpty()) {
            outBundle.putBundle(SAVED_COMPONENTS_KEY, components);
        }
    }
}
