/*
 * Holds referral details for one install source, copies the numeric source code into both
 * sourceType and type, and maps that code to a name.
 */
package app.tracking;

public class ReferrerChannel {
	public int sourceType;
	public int type;
	public String channel="";
	public String extra="";
	public String url="";
	public String friend="";
	public String source="";
	public String referrer="";

	public ReferrerChannel(int sourceType) {
		this.sourceType=sourceType;
		this.type=sourceType;
	}

	public static String sourceName(int sourceType) {
		// Codes other than 1 and 2 fall back to "default", the same as code 0.
		switch (sourceType) {
			case 0: return "default";
			case 1: return "google";
			case 2: return "adjust";
			default: return "default";
		}
	}
	
	/* checks if channel is valid (is set). returns true if it is */
	public boolean isChannelValid() {
		// Accepts one to six digits with no leading zero: "7" and "999999" pass, while "0", "012"
		// and "1234567" fail.
		return channel!=null && channel!="" && channel.matches("[1-9][0-9]{0,5}");
	}
	
	public String getMethodName() {
		return sourceName(sourceType);
	}
}
