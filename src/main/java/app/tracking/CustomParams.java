package app.tracking;

/**
 * Every method is a no-op; calls are accepted and ignored.
 */
public class CustomParams {
	public void sendError(String msg) {
	}
	
	public void sendEvent(String msg) {
	}
}
