/*
 * Logout payload whose body is just the access key; the demux routes type 99 to its codec.
 */
package payload;

public class LogoutMessage extends Payload {
	final String accessKey;

	public LogoutMessage(FixedHeader fixedHeader, String accessKey) {
		super(fixedHeader);
		this.accessKey = accessKey;
	}

	public String getAccessKey() {
		return accessKey;
	}

	@Override
	public String toString() {
		return "PayloadLogoutMesssage{" + "accessKey=" + accessKey + '}';
	}
}
