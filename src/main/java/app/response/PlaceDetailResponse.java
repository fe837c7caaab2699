/*
 * Reads a latitude and longitude from a place-details reply whose status is "OK", following
 * result.geometry.location. Both stay 0.0 when the status differs, result is absent, or parsing
 * throws. Failures are logged only and never marked on the response.
 */
package app.response;

import org.json.JSONObject;

import debug.Logger;

public class PlaceDetailResponse extends ResponseBase {

	public double lat = 0.0;
	public double lng = 0.0;

	public PlaceDetailResponse()
	{
	}

	@Override
	public PlaceDetailResponse parse(String data)
	{
		try
		{
			JSONObject json = new JSONObject(data);

			// The full reply string is only built when logging is enabled.
			if (Logger.enabled)
				Logger.debug("ResponseMapPlaceSearch", "DetailTask - result=" + json.toString());

			String status = json.optString("status");
			if (status != null && status.equals("OK"))
			{
				JSONObject result = json.optJSONObject("result");

				if (result != null)
				{
					// A missing geometry or location throws and is caught below. Because lat is
					// assigned first, a reply without "lng" leaves lat set and lng at 0.0.
					JSONObject geometry = result.getJSONObject("geometry");
					JSONObject location = geometry.getJSONObject("location");

					lat = location.getDouble("lat");
					lng = location.getDouble("lng");
				}
			}
		} catch (Exception e) {
			Logger.error("ResponseMapPlaceSearch", "ResponseMapPlace - Exception=" + e.getMessage(), e);
		}

		return this;
	}
}
