// Stand-in for androidx.savedstate.Recreator (AndroidX SavedState library). It watches the owner's
// lifecycle for its ON_CREATE and then stops watching; the library would re-create the components
// registered for re-creation there, and this program registers none.
package androidx.savedstate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class Recreator implements LifecycleEventObserver {

    public Recreator(SavedStateRegistryOwner owner) {
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event != Lifecycle.Event.ON_CREATE) {
            throw new AssertionError("Next event must be ON_CREATE");
        }
        source.getLifecycle().removeObserver(this);
    }
}
