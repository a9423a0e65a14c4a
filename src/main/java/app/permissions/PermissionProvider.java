package app.permissions;

/**
 * Names the permissions that a sign-in asks for.
 */
public interface PermissionProvider {
  String[] getPermissions();
}
