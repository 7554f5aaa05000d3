package support;

/**
 * Client of the in-game support chat. The game activity only holds a reference to one.
 */
public class SupportClient {
}
