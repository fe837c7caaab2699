/*
 * Common base for server replies: subclasses fill their fields in parse and record errors through
 * markFailed, which isFailed reports.
 */
package app.response;

public abstract class ResponseBase {

	private boolean failed = false;

	public static <T extends ResponseBase> T create(Class<T> type, String jsonResult) {
		// Reflection needs a public no-argument constructor; if instantiation fails this returns
		// null.
		try {
			return type.newInstance().parse(jsonResult);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		return null;
	}

	public boolean isFailed() {
		return this.failed;
	}

	protected void markFailed(Exception error) {
		this.failed = true;
	}

	public abstract <T extends ResponseBase> T parse(String jsonResult);

}
