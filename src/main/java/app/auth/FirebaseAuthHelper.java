package app.auth;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.data.model.FlowParameters;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.OAuthProvider;

import ui.HelperActivity;

public class FirebaseAuthHelper {

  /**
   * Besides tagging, this is the name of the secondary FirebaseApp created below.
   */
  final private static String TAG = "FUIScratchApp";

  /**
   * Null until getFirebaseAuth first runs, then fixed for the life of the singleton.
   */
  public FirebaseAuth auth;

  private static FirebaseAuthHelper instance = null;

  private FirebaseAuthHelper() {}

  /**
   * Synchronized so concurrent first calls cannot create two helpers.
   */
  public static synchronized FirebaseAuthHelper getInstance() {
    if (instance == null) {
      instance = new FirebaseAuthHelper();
    }
    return instance;
  }

  /**
   * FirebaseApp.getInstance throws IllegalStateException when no app has this name. The first call
   * therefore creates the app from the default app's context and options, and later calls reuse
   * it.
   */
  private FirebaseApp getOrCreateApp(FirebaseApp defaultApp) {
    FirebaseApp app;
    try {
      app = FirebaseApp.getInstance(TAG);
    } catch (IllegalStateException e) {
      app = FirebaseApp.initializeApp(
          defaultApp.getApplicationContext(),
          defaultApp.getOptions(),
          TAG
      );
    }
    return app;
  }

  private FirebaseAuth getFirebaseAuth(FlowParameters flowParameters) {
    // Built once. Later flowParameters, including their emulator settings, are ignored.
    if (auth == null) {
      AuthUI authUI = AuthUI.getInstance(flowParameters.appName);
      FirebaseApp app = getOrCreateApp(authUI.getApp());
      auth = FirebaseAuth.getInstance(app);

      // Connect to the emulator if one is configured
      if (authUI.isUseEmulator()) {
        String host = authUI.getEmulatorHost();
        int port = authUI.getEmulatorPort();
        // Set only once, right after creation and before any request goes through this instance.
        auth.useEmulator(host, port);
      }
    }
    return auth;
  }

  /**
   * True if anonymous upgrade is enabled and the current user is anonymous.
   */
  public boolean isAnonymousUser(
      FirebaseAuth auth,
      FlowParameters flowParameters) {
    // The null check must come first, because getCurrentUser is called again for isAnonymous.
    return (flowParameters.isAnonymousUpgradeEnabled()
        && auth.getCurrentUser() != null
        && auth.getCurrentUser().isAnonymous());
  }

  /**
   * Creates a user with the given email and password.
   *
   * <p>If anonymous upgrade is enabled and the current user is anonymous, instead of creating a new
   * user, the email/password credential is linked to the current anonymous user.
   *
   * @param auth FirebaseAuth instance
   * @param flowParameters parameters related to the IDP selection flow
   * @param email to be associated with a new account
   * @param password to be associated with the new account
   * @return a Task containing the AuthResult of the operation
   */
  public Task createEmailAccount(
      FirebaseAuth auth,
      FlowParameters flowParameters,
      String email,
      String password) {
    // anonymous upgrade
    if (isAnonymousUser(auth, flowParameters)) {
      AuthCredential credential = EmailAuthProvider.getCredential(email, password);
      // Linking keeps the anonymous user's account instead of creating a separate new one.
      return auth.getCurrentUser().linkWithCredential(credential);
    } else {
      return auth.createUserWithEmailAndPassword(email, password);
    }
  }

  /**
   * Get a Task signed into the provider associated with the given OAuthProvider.
   *
   * @param activity activity to attach the lifecycle of the auth flow
   * @param provider an OAuthProvider for an Oauth IdP
   * @param flowParameters parameters related to the IDP selection flow
   * @return a Task corresponding to a IDP sign in
   */
  public Task signInWithProvider(
      HelperActivity activity,
      OAuthProvider provider,
      FlowParameters flowParameters) {
    // Uses the helper's own FirebaseAuth on the secondary app, not one supplied by the caller.
    return getFirebaseAuth(flowParameters).startActivityForSignInWithProvider(activity, provider);
  }

  /**
   * Signs in with the given credential and links the linkCredential.
   *
   * @param credential credential that is used to sign in
   * @param linkCredential credential that is used for account linking
   * @param flowParameters parameters related to the IDP selection flow
   * @return a Task corresponding to the sign in and link
   */
  public Task signInWithCredentialAndLink(
      final AuthCredential credential,
      final AuthCredential linkCredential,
      FlowParameters flowParameters) {
    FirebaseAuth firebaseAuth = getFirebaseAuth(flowParameters);
    return firebaseAuth
        .signInWithCredential(credential)
        .continueWithTask(
            new Continuation() {
              @Override
              public Task then(Task task) {
                // A failed sign-in task is returned as is, so its exception reaches the caller and
                // no link is attempted.
                if (task.isSuccessful()) {
                  return ((AuthResult) task.getResult())
                      .getUser()
                      .linkWithCredential(linkCredential);
                } else {
                  return task;
                }
              }
            });
  }

  /**
   * Either links the credential with the current anonymous user if anonymous upgrade is enabled, or
   * just signs in with the credential.
   */
  public Task linkOrSignInWithCredential(
      FirebaseAuth auth,
      FlowParameters flowParameters,
      AuthCredential credential) {
    // Unlike the sign-in methods, this acts on the caller's auth, not the helper's.
    if (isAnonymousUser(auth, flowParameters)) {
      return auth.getCurrentUser().linkWithCredential(credential);
    } else {
      return auth.signInWithCredential(credential);
    }
  }

  /**
   * Plain sign-in on the helper's auth, with no anonymous upgrade and no linking.
   */
  public Task signInWithCredential(AuthCredential credential, FlowParameters flowParameters) {
    FirebaseAuth firebaseAuth = getFirebaseAuth(flowParameters);
    return firebaseAuth
        .signInWithCredential(credential);
  }
}
