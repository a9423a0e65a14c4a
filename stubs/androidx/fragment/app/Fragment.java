// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment library): a part of an activity
// with its own view and lifecycle, attached and driven by the host's FragmentManager.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int state = INITIALIZING;
    /** The manager that holds this fragment while it is added, else null. */
    FragmentManager fragmentManager;
    ViewGroup container;
    boolean detached;
    private FragmentActivity host;
    private Bundle arguments;
    private View view;

    public Fragment() {
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    /** The host activity from attach to detach, else null. */
    public final FragmentActivity getActivity() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    public final Resources getResources() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return host.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public View getView() {
        return view;
    }

    public void startActivity(Intent intent) {
        requireHost().startActivity(intent);
    }

    /** The result comes back to this fragment's onActivityResult, through the host. */
    public void startActivityForResult(Intent intent, int requestCode) {
        requireHost();
        fragmentManager.startActivityFromFragment(this, intent, requestCode);
    }

    private FragmentActivity requireHost() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return host;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Steps the lifecycle one state at a time towards target. A detached fragment keeps no view;
     * a fragment removed from inside one of its callbacks stops moving up.
     */
    void moveToState(int target) {
        if (detached && target > CREATED) {
            target = CREATED;
        }
        while (state < target && fragmentManager != null) {
            switch (state) {
                case INITIALIZING:
                    host = fragmentManager.host;
                    state = CREATED;
                    onCreate(null);
                    break;
                case CREATED:
                    state = VIEW_CREATED;
                    createView();
                    break;
                case VIEW_CREATED:
                    state = STARTED;
                    onStart();
                    break;
                default:
                    state = RESUMED;
                    break;
            }
        }
        while (state > target) {
            switch (state) {
                case RESUMED:
                    state = STARTED;
                    onPause();
                    break;
                case STARTED:
                    state = VIEW_CREATED;
                    onStop();
                    break;
                case VIEW_CREATED:
                    state = CREATED;
                    destroyView();
                    break;
                default:
                    state = INITIALIZING;
                    host = null;
                    break;
            }
        }
    }

    /** Creates the view and puts it into the container given when the fragment was added. */
    void createView() {
        view = onCreateView(host.getLayoutInflater(), container, null);
        if (view != null) {
            if (container != null) {
                container.addView(view);
            }
            onViewCreated(view, null);
        }
    }

    void destroyView() {
        onDestroyView();
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
