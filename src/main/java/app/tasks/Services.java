package app.tasks;

/**
 * The set of services that ServiceLocator hands out; none are registered.
 */
public interface Services {
}
