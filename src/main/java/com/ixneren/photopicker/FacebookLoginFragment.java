/*
 * Signs the user in through the Facebook LoginButton, then fills the inherited photo grid with the
 * user's photos from the album named by a string resource. onViewCreated wires the button to a
 * CallbackManager. The SDK's login result comes back through onActivityResult, which hands it to
 * that manager so it reaches the registered callback. On success, the callback hides the login
 * controls and starts fetchFacebookProfile. The loader's callbacks post their UI work through a
 * Handler created on the thread that started the fetch.
 */
package com.ixneren.photopicker;

import app.util.StringUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.ixneren.common.android.AppInfo;
import com.ixneren.facebook.FacebookUtil;

import res.Ids;
import res.Layouts;
import res.Strings;

public class FacebookLoginFragment extends PhotoGridFragment {
    private static final String TAG = "d";

    private CallbackManager callbackManager;
    private LoginButton loginButton;
    private TextView statusText;

    /**
     * The grid is cleared first, so a repeat fetch replaces the photos instead of appending to
     * them.
     */
    private void fetchFacebookProfile() {
        clearItems();
        refreshGrid();

        showProgress();

        // It is created on the calling UI thread, so the posted runnables below run there,
        // whichever thread the loader calls back on.
        final Handler handler = new Handler();
        final String userId = "me";
        final String albumName = getString(Strings.facebookAlbumName);
        FacebookUtil.UploadedPhotosLoader l = new FacebookUtil.UploadedPhotosLoader() {
            @Override
            public void onError(String message) {
                final String m = message;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have detached before the error arrives; only this
                        // callback checks for that.
                        if (isAttached() && !AppInfo.isFinishing(getActivity())) {
                            hideProgress();
                            statusText.setText(m);
                            statusText.setVisibility(View.VISIBLE);
                            // Showing and enabling the button again lets the user retry the login.
                            loginButton.setVisibility(View.VISIBLE);
                            loginButton.setEnabled(true);
                        }
                    }
                });
            }

            @Override
            public void onFinished() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
            }

            @Override
            public void onNoPhotos() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        statusText.setText(Strings.facebookNoPhotos);
                        statusText.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onPhoto(String url, String id) {
                // The item is added on the loader's callback thread; only the progress and grid
                // refresh are posted.
                addItem(new PickerItem(PhotoSource.FACEBOOK, id, url));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        refreshGrid();
                    }
                });
            }

        };

        l.loadPhotos(userId, albumName);
    }

    private void onLoggedIn() {
        // login success
        loginButton.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        fetchFacebookProfile();
    }

    private void showLoginError(String message) {
        hideProgress();
        loginButton.setEnabled(true);
        statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the callbacks registered in onViewCreated never fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.facebookLoginFragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        refreshGrid();

        statusText = (TextView) v.findViewById(Ids.statusText);

        callbackManager = CallbackManager.Factory.create();

        loginButton = (LoginButton) v.findViewById(Ids.loginButton);

        // The arguments must hold a "permissions" string array; these are the read permissions
        // requested at login.
        String[] permissions = getArguments().getStringArray("permissions");
        loginButton.setReadPermissions(permissions);
        // The SDK starts its login activity from this fragment, so the result arrives in this
        // fragment's onActivityResult.
        loginButton.setFragment(this);

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onLoggedIn();
            }

            @Override
            public void onCancel() {
                // A cancel reuses the error text with the literal word "null" filled in.
                String error = String.format(getString(Strings.facebookLoginError), "null");
                showLoginError(error);
            }

            @Override
            public void onError(FacebookException exception) {
                String message = "";
                // A null exception or a missing message leaves an empty string in the error text.
                if (exception != null) {
                    message = StringUtils.nullToEmpty(exception.getLocalizedMessage());
                }
                String error = String.format(getString(Strings.facebookLoginError), message);
                showLoginError(error);
            }
        });

        if (!FacebookUtil.isLoggedIn()) {
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setEnabled(true);
        } else {
            loginButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);

            // Items survive a recreated view, so the fetch runs only when the grid is empty.
            if (!hasItems()) {
                fetchFacebookProfile();
            }
        }
    }
}
