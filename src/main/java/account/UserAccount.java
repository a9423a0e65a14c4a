package account;

import com.google.firebase.auth.FirebaseUser;

/**
 * The signed-in user of this process, set after sign-in.
 */
public class UserAccount {
  private static final UserAccount INSTANCE = new UserAccount();

  private FirebaseUser user;

  public static UserAccount getInstance() {
    return INSTANCE;
  }

  public void setUser(FirebaseUser user) {
    this.user = user;
  }
}
