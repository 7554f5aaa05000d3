package support;

/**
 * Receives the support chat's events. The game activity only holds a reference to one.
 */
public interface SupportListener {
}
