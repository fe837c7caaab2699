/*
 * Converts a place-autocomplete reply into PlaceSuggestion items, each with a main text and a
 * secondary text built from the prediction's terms. Only replies with status "OK" are read.
 * Exceptions are logged without marking the response failed, and suggestions built before the
 * exception remain.
 */
package app.response;

import android.text.TextUtils;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import debug.Logger;

public class PlaceSearchResponse extends ResponseBase {

    public ArrayList<TTTalkContent.PlaceSuggestion> predictions = new ArrayList<TTTalkContent.PlaceSuggestion>();

    @Override
    public PlaceSearchResponse parse (String data) {
        try {
            JSONObject json = new JSONObject(data);
            final String status = json.optString("status");
            if (status != null && status.equals("OK")) {
                JSONArray array = json.getJSONArray("predictions");
                for (int i=0; i<array.length(); i++) {
                    JSONObject ob = array.getJSONObject(i);

                    String placeId = ob.optString("place_id");
                    String desc = ob.optString("description");

                    String main = "";
                    String sub = "";

                    JSONArray terms = ob.optJSONArray("terms");
                    int last = terms.length() - 1;
                    JSONObject item;

                    // joins the terms from last to first, skipping the last one and those at offset 0
                    for (int k=last; k>=0; k--) {
                        item = terms.getJSONObject(k);
                        // Example: terms "A" (offset 0), "B" (offset 5) and "C" (offset 9) give
                        // last 2. C is skipped as the last term and A for its zero offset, so sub
                        // is "B " with a trailing space.
                        if (item.optInt("offset") != 0 && k != last) {
                            sub = sub + item.optString("value", "") + " ";
                        }
                    }

                    // The main text always comes from the first term, whatever its offset.
                    item = terms.getJSONObject(0);
                    if (item != null) {
                        main = item.optString("value");
                    }

                    // An empty part falls back to the full description; for example, a single-term
                    // prediction has an empty sub, which becomes desc.
                    if (TextUtils.isEmpty(main)) main = desc;
                    if (TextUtils.isEmpty(sub)) sub = desc;

                    // Predictions without a place id or description are dropped.
                    if (!TextUtils.isEmpty(placeId) && !TextUtils.isEmpty(desc)) {
                        TTTalkContent.PlaceSuggestion ps = new TTTalkContent.PlaceSuggestion(placeId, main, sub);
                        predictions.add(ps);
                    }
                }
            }

        } catch (Exception e) {
            Logger.error("ResponseMapPlaceSearch", "ResponseMapPlaceSearch - Exception=" + e.getMessage(), e);
        }

        return this;
    }
}
