// Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment library): holds the
// fragments of one FragmentActivity, moves them with the host's lifecycle and routes the activity
// results of fragments back to them. Adding and removing run at once (no queued transactions).
package androidx.fragment.app;

import android.content.Intent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentManager {
    final FragmentActivity host;
    private final List<Fragment> fragments = new ArrayList<>();
    private final Map<Integer, Fragment> pendingResults = new HashMap<>();
    private int nextResultIndex = 1;
    private int state = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    /** Adds the fragment; its view goes into container (none for a dialog). */
    void add(Fragment fragment, ViewGroup container) {
        fragment.fragmentManager = this;
        fragment.container = container;
        fragment.detached = false;
        fragments.add(fragment);
        fragment.moveToState(state);
    }

    void remove(Fragment fragment) {
        fragments.remove(fragment);
        fragment.moveToState(Fragment.INITIALIZING);
        fragment.fragmentManager = null;
    }

    /** Destroys the fragment's view but keeps it added. */
    void detach(Fragment fragment) {
        fragment.detached = true;
        fragment.moveToState(Math.min(state, Fragment.CREATED));
    }

    void attach(Fragment fragment) {
        fragment.detached = false;
        fragment.moveToState(state);
    }

    void dispatchState(int newState) {
        state = newState;
        for (Fragment fragment : new ArrayList<>(fragments)) {
            if (fragment.fragmentManager == this) {
                fragment.moveToState(newState);
            }
        }
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            host.startActivityForResult(intent, -1);
            return;
        }
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
        int index = nextResultIndex;
        nextResultIndex = nextResultIndex % 0x7fff + 1;
        pendingResults.put(index, fragment);
        host.startActivityForResult(intent, (index << 16) | requestCode);
    }

    /** Hands a result that a fragment asked for to that fragment; false for the activity's own. */
    boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode >> 16;
        if (index <= 0) {
            return false;
        }
        Fragment fragment = pendingResults.remove(index);
        if (fragment != null && fragment.fragmentManager == this) {
            fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
        }
        return true;
    }
}
