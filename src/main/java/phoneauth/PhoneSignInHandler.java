/*
 * Turns a phone-verification result into a sign-in outcome published through the base view model's
 * result state. signInWithPhone rejects failed or non-phone responses up front, marks the state as
 * loading, then hands the credential to FirebaseAuthHelper. Success is reported through
 * handleSuccess, and account collisions are routed to the merge path.
 */
package phoneauth;

import android.app.Application;

import app.auth.FirebaseAuthHelper;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FlowParameters;
import com.firebase.ui.auth.viewmodel.SignInViewModelBase;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import state.LoadState;

public class PhoneSignInHandler extends SignInViewModelBase {

  public PhoneSignInHandler(Application application) {
    super(application);
  }

  /**
   * The view model's arguments must already hold FlowParameters, because they are cast and passed
   * along with the credential.
   */
  public void signInWithPhone(final PhoneAuthCredential credential, final IdpResponse response) {
    if (!response.isSuccessful()) {
      setResult(LoadState.forFailure(response.getError()));
      return;
    }

    // A successful response from another provider is a caller error, so this throws instead of
    // setting a failure result.
    if (!response.getProviderType().equals(PhoneAuthProvider.PROVIDER_ID)) {
      throw new IllegalStateException("This handler cannot be used without a phone response.");
    }

    setResult(LoadState.forLoading());
    FirebaseAuthHelper.getInstance().linkOrSignInWithCredential(
        getAuth(), (FlowParameters) getArguments(),
        credential).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
      @Override
      public void onSuccess(AuthResult authResult) {
        handleSuccess(response, authResult);
      }
    }).addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        // A collision carries an updated credential, which goes to the merge handler instead of
        // being reported as an error.
        if (e instanceof FirebaseAuthUserCollisionException) {
          handleMergeFailure(((FirebaseAuthUserCollisionException) e).getUpdatedCredential());
        } else {
          setResult(LoadState.forFailure(e));
        }
      }
    });
  }
}
