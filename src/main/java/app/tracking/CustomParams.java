/*
 * Accepts a custom user id and a language through setters that store nothing.
 */
package app.tracking;

public class CustomParams {
	public void setCustomUserId(String userId) {
	}
	
	public void setLanguage(String language) {
	}
}
