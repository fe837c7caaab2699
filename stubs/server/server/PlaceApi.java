/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): the two Google Places web-service routes
 * the map's place search calls (app.http.ServerApis fetchPlaceAutocomplete, fetchPlaceDetails),
 * answered from the seed's place list in Google's response shapes (HTTP 200 with a status). The app
 * reaches them when its Places host setting (system property mthink.places.url) points here. The
 * key parameter is not checked: the app's key resource (map_google_api) is blank in this build.
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

final class PlaceApi {

    private PlaceApi() {
    }

    static void register(TTTalkServer s) {
        s.route("GET", "/maps/api/place/autocomplete/json", TTTalkServer.OPEN, PlaceApi::autocomplete);
        s.route("GET", "/maps/api/place/details/json", TTTalkServer.OPEN, PlaceApi::details);
    }

    /**
     * Query input, language, key: {status, predictions:[{place_id, description, terms:[{offset,
     * value}]}]} of the places whose name or address contains the input (ZERO_RESULTS for none).
     */
    static Object autocomplete(Request r) throws Exception {
        // The language parameter is never read here, whereas Google's Places service returns
        // descriptions in the language asked for.
        String input = r.param("input", "").trim().toLowerCase(Locale.ROOT);
        if (input.isEmpty()) return obj("status", "INVALID_REQUEST", "predictions", new JSONArray());
        JSONArray predictions = new JSONArray();
        for (JSONObject place : r.store.places.values()) {
            String description = place.getString("name") + ", " + place.getString("address");
            if (!description.toLowerCase(Locale.ROOT).contains(input)) continue;
            JSONArray terms = new JSONArray();
            int offset = 0;
            for (String term : description.split(", ")) {
                terms.put(obj("offset", offset, "value", term));
                offset += term.length() + 2;
            }
            // Google's predictions also carry matched_substrings, structured_formatting and types,
            // which this stub leaves out.
            predictions.put(obj("description", description, "place_id", place.getString("placeId"), "terms", terms));
        }
        return obj("predictions", predictions, "status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS");
    }

    /** Query placeid, language, key: {status, result:{place_id, name, formatted_address, geometry:{location:{lat, lng}}}}. */
    static Object details(Request r) throws Exception {
        JSONObject place = r.store.places.get(r.param("placeid", ""));
        if (place == null) return obj("status", "NOT_FOUND");
        return obj("result", obj("place_id", place.getString("placeId"), "name", place.getString("name"),
                "formatted_address", place.getString("address"),
                "geometry", obj("location", obj("lat", place.getDouble("lat"), "lng", place.getDouble("lng")))),
                "status", "OK");
    }
}
