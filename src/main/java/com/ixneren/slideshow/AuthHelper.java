/*
 * Wraps sign-in around the hosted sign-in UI and the auth service. startSignIn launches the
 * sign-in screen for a result; the returned code and intent go to handleSignInResult. On success
 * it records the user in the account holder and analytics; on failure it shows a snackbar
 * explaining why. The password reset dialog and sign-out report their outcome the same way,
 * through showMessage on the activity's content view.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import account.UserAccount;
import app.ids.EffectResources;
import app.ids.ResourceIds;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.ixneren.common.android.KpiAnalytics;

import java.util.Arrays;
import java.util.List;

public abstract class AuthHelper {
    public static FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static boolean isSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * Snackbars are anchored to the activity's root content view, so the activity's content must
     * exist when this runs.
     */
    public static void handleSignInResult(final Activity activity, final int resultCode, final Intent data) {

        final View snackbarParentView = activity.findViewById(android.R.id.content);

        // The response is parsed before the result code is checked because both branches use it.
        // On success it supplies the provider type; on failure it tells a cancellation from an
        // error.
        IdpResponse response = IdpResponse.fromResultIntent(data);

        if (resultCode == Activity.RESULT_OK) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            // User is signed in
            UserAccount.getInstance().setUser(user);
            // The user's email becomes the analytics user id, and the display name becomes a user
            // property.
            FirebaseAnalytics.getInstance(snackbarParentView.getContext()).setUserId(user.getEmail());
            FirebaseAnalytics.getInstance(snackbarParentView.getContext()).setUserProperty("displayName", user.getDisplayName());

            KpiAnalytics.getLogger()
                .logLogin(activity, response.getProviderType());
        } else {
            // User is not signed in: show a message matching the error
            if (response == null) {
                // A missing response intent is reported as a cancellation.
                showMessage(snackbarParentView, ResourceIds.signInCancelled);
            } else if (response.getError() != null) {
                // Only the no-network and unknown error codes get their own messages. Every other
                // code, and a failure with no error attached, shows the generic sign-in-failed
                // text.
                if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                    showMessage(snackbarParentView, ResourceIds.noNetwork);
                } else if (response.getError().getErrorCode() == ErrorCodes.UNKNOWN_ERROR) {
                    showMessage(snackbarParentView, ResourceIds.unknownError);
                } else {
                    showMessage(snackbarParentView, ResourceIds.signInFailed);
                }
            } else {
                showMessage(snackbarParentView, ResourceIds.signInFailed);
            }
        }
    }

    public static void showForgotPasswordDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(ResourceIds.forgotPassword);

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(input);

        // The OK button gets no listener here; its handler is attached after show and does not
        // dismiss by itself, so the dialog stays open on an invalid email.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();

        // The OK button starts disabled when the dialog appears; the text watcher enables it once
        // any text is typed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog d = (AlertDialog)dialog;
                Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setEnabled(false);
                }
            }
        });

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables OK; the email format is checked only on click.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() != 0);
            }
        });

        // Dialog buttons exist only after show, so the OK handler is attached after this call.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PasswordResetClickListener(activity, dialog, input));
    }

    public static void showMessage(View parentView, @StringRes int messageResource) {
        Snackbar.make(parentView, messageResource, Snackbar.LENGTH_LONG).show();
    }

    public static void signOut(final AppCompatActivity activity) {
        AuthUI.getInstance()
            .signOut(activity)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                // The message appears whether sign-out succeeded or failed, since the task result
                // is not checked.
                public void onComplete(@NonNull Task<Void> task) {
                    showMessage(activity.findViewById(android.R.id.content), ResourceIds.signedOut);
                }
            });
    }

    public static void startSignIn(Activity activity, int requestCode) {

        List<AuthUI.IdpConfig> selectedProviders = Arrays.asList(
            new AuthUI.IdpConfig.f_2().b(),
            new AuthUI.IdpConfig.d_2().b(),
            new AuthUI.IdpConfig.c_2().b());

        // Create and launch sign-in intent
        Intent intent = AuthUI.getInstance().createSignInIntentBuilder()
            .d(true)
            .setLogo(EffectResources.signInLogo)
            .setAvailableProviders(selectedProviders)
            .build();

        // The result comes back through the activity's result callback under requestCode;
        // handleSignInResult takes that code and intent.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Handles clicks on the reset dialog's OK button: it reads the email field, shows messages on
     * the activity and closes the dialog.
     */
    private static class PasswordResetClickListener implements View.OnClickListener {
        private Activity activity;
        private Dialog dialog;
        private EditText input;

        PasswordResetClickListener(Activity activity, Dialog dialog, EditText input) {
            this.activity = activity;
            this.input = input;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            final String email = input.getText().toString();
            // Empty or malformed text only shows a toast and leaves the dialog open for
            // correction.
            if (email.isEmpty()
                || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(activity, ResourceIds.invalidEmail, Toast.LENGTH_SHORT).show();
            } else {
                final View contentView = activity.findViewById(android.R.id.content);

                firebaseAuth.sendPasswordResetEmail(email).addOnCompleteListener(
                    new OnCompleteListener() {
                        @Override
                        public void onComplete(@NonNull Task task) {
                            if (task.isSuccessful()) {
                                showMessage(contentView, ResourceIds.passwordResetSent);
                            } else {
                                showMessage(contentView, ResourceIds.passwordResetFailed);
                            }
                        }
                    });
                // The dialog closes right after the request is sent, without waiting for it. The
                // outcome appears later as a snackbar on the content view captured before the
                // call.
                dialog.dismiss();
            }
        }
    }
}
