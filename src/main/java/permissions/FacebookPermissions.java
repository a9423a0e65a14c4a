package permissions;

/**
 * The Facebook read permissions a screen asks for at login.
 */
public class FacebookPermissions {
  private final String[] permissions;

  public FacebookPermissions(String... permissions) {
    this.permissions = permissions;
  }

  public String[] getPermissions() {
    return permissions;
  }
}
