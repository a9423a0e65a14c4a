/*
 * Gives an owner its own SavedStateRegistry and ties it to the owner's lifecycle. attach must run
 * while the lifecycle is still INITIALIZED; it adds a Recreator observer and attaches the
 * registry. performRestore attaches on demand and must run before the owner reaches STARTED.
 * performSave writes the registry's state into an outgoing bundle.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

public final class SavedStateRestarter {

    public static final Factory FACTORY = new Factory();

    public static final class Factory {

        private Factory() {
            // empty
        }

        public SavedStateRestarter create(Owner owner) {
            return new SavedStateRestarter(owner);
        }
    }

    public static SavedStateRestarter create(Owner owner) {
        return FACTORY.create(owner);
    }

    /**
     * Set by attach, so performRestore attaches only when attach has not already run.
     */
    private boolean restarted;

    private final Owner owner;
    private final SavedStateRegistry registry;

    private SavedStateRestarter(Owner owner) {
        this.owner = owner;
        this.registry = new SavedStateRegistry();
    }

    public final SavedStateRegistry getRegistry() {
        return registry;
    }

    public final void attach() {
        Lifecycle lifecycle = owner.getLifecycle();

        // Any state past INITIALIZED, such as CREATED, throws here.
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException(
                    "Restarter must be created only during owner's initialization stage".toString());
        }

        lifecycle.addObserver(new Recreator(owner));
        registry.performAttach(lifecycle);

        restarted = true;
    }

    public final void performRestore(Bundle b) {
        // The first restore attaches, so the INITIALIZED check in attach applies to that call too.
        if (!restarted) {
            attach();
        }

        Lifecycle lifecycle = owner.getLifecycle();
        // isAtLeast(STARTED) is true for STARTED and RESUMED, so a restore during INITIALIZED or
        // CREATED passes.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException(
                    "performRestore cannot be called when owner is " + lifecycle.getCurrentState()
                    );
        }
        registry.performRestore(b);
    }

    /**
     * Writes whatever the registry holds, with no lifecycle check.
     */
    public final void performSave(Bundle outBundle) {
        registry.performSave(outBundle);
    }
}
