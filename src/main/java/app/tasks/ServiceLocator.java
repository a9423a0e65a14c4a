/*
 * Static Services accessor; as written it always returns null.
 */
package app.tasks;

public abstract class ServiceLocator {
  public static Services getServices() {
    return null;
  }
}
