// Stand-in for androidx.savedstate.SavedStateRegistryOwner (AndroidX SavedState library): a
// LifecycleOwner whose saved state a registry keeps (app.savedstate.Owner extends it).
package androidx.savedstate;

import androidx.lifecycle.LifecycleOwner;

public interface SavedStateRegistryOwner extends LifecycleOwner {
}
