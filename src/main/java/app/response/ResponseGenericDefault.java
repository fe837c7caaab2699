/*
 * Reuses the parent's parsing unchanged and only narrows the returned type.
 */
package app.response;

public class ResponseGenericDefault extends ChatRoomPostResponse {

	@Override
	public ResponseGenericDefault parse(String jsonResult) {
		super.parse(jsonResult);
		return this;
	}

}
