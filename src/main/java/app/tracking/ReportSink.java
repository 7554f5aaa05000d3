/*
 * Receives an event name, a flag and a count through methods with empty bodies.
 */
package app.tracking;

public class ReportSink {
	public void reportName(String eventName) {
	}

	public void reportFlag(Boolean value) {
	}

	public void reportCount(int count) {
	}
}
