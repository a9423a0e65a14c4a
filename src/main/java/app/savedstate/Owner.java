package app.savedstate;

import androidx.savedstate.SavedStateRegistryOwner;

/**
 * A component with a lifecycle and saved state, whose registry a SavedStateRestarter drives.
 */
public interface Owner extends SavedStateRegistryOwner {
}
