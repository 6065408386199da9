/*
 * Wraps a Nominatim server behind Geocoder-style calls that return android.location.Address lists.
 * Each call builds its URL with url(), which always asks for JSON with address details. It fetches
 * through request(), which turns a failed fetch into IOException, and maps each place with
 * toAddress. JSON errors are rethrown as IOException, so callers deal with one exception type. The
 * server URL and User-Agent are fixed at construction, while setOptions affects only later forward
 * searches.
 */
package com.garbelix.myride.utils;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

/**
 * Geocoder-like client of a Nominatim server. The server's base URL is read from the default
 * SharedPreferences under NOMINATIM_SERVICE_URL.
 */
public class NominatimProvider {
    public static final String NOMINATIM_SERVICE_URL = "NOMINATIM_SERVICE_URL";
    private static final String DEFAULT_SERVICE = "https://nominatim.openstreetmap.org/";
    private static final String[] ADDRESS_LINES = {"road", "postcode", "city", "town", "village", "country"};

    private final String mServiceUrl;
    private final String mUserAgent;
    /**
     * Only getFromLocationName reads this flag, so reverse lookups never ask for outlines.
     */
    private boolean mPolygon;

    public NominatimProvider(Context context) {
        // Read once here. A stored value that HttpUrl.get cannot parse makes every later url()
        // call throw IllegalArgumentException.
        mServiceUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(NOMINATIM_SERVICE_URL, DEFAULT_SERVICE);
        // The app's package name is sent as the User-Agent header on every request.
        mUserAgent = context.getPackageName();
    }

    /**
     * true asks the search for the outline of each place, kept as GeoJSON text in the extras under "geojson".
     */
    public void setOptions(boolean polygon) {
        mPolygon = polygon;
    }

    public List<Address> getFromLocationName(String query, int maxResults) throws IOException {
        // maxResults goes to the server as limit. The list then holds whatever places the server
        // returns, in its order.
        HttpUrl.Builder url = url("search").addQueryParameter("q", query).addQueryParameter("limit", String.valueOf(maxResults));
        if (mPolygon) url.addQueryParameter("polygon_geojson", "1");
        try {
            JSONArray places = new JSONArray(request(url));
            List<Address> addresses = new ArrayList<>();
            for (int i = 0; i < places.length(); i++)
                addresses.add(toAddress(places.getJSONObject(i)));
            return addresses;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        HttpUrl.Builder url = url("reverse").addQueryParameter("lat", String.valueOf(latitude)).addQueryParameter("lon", String.valueOf(longitude));
        try {
            // The reverse endpoint answers with one object, not an array, so at most one address
            // comes back and maxResults only chooses between zero and one.
            JSONObject place = new JSONObject(request(url));
            List<Address> addresses = new ArrayList<>();
            // Nominatim answers a point without a place with {"error": ...}.
            if (!place.has("error") && maxResults > 0) addresses.add(toAddress(place));
            return addresses;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    HttpUrl.Builder url(String endpoint) {
        // The endpoint is added as a path segment after the configured base, and both query
        // parameters are set on every endpoint. NominatimPOIProvider adds its own parameters on
        // top.
        return HttpUrl.get(mServiceUrl).newBuilder().addPathSegment(endpoint)
                .addQueryParameter("format", "json").addQueryParameter("addressdetails", "1");
    }

    String request(HttpUrl.Builder url) throws IOException {
        String json = OkHttpRequest.requestStringFromUrl(url.build().toString(), mUserAgent);
        // OkHttpRequest returns null on an I/O error or a non-2xx status. Throwing here lets the
        // callers parse the body without a null check.
        if (json == null) throw new IOException("Nominatim request failed: " + url);
        return json;
    }

    private static Address toAddress(JSONObject place) throws JSONException {
        // The Address takes the default locale whatever language the server answered in.
        Address address = new Address(Locale.getDefault());
        address.setLatitude(place.getDouble("lat"));
        address.setLongitude(place.getDouble("lon"));
        // optJSONObject gives null when there are no address details. The address then has no
        // lines but still has its coordinates and display name.
        JSONObject details = place.optJSONObject("address");
        int line = 0;
        if (details != null)
            for (String key : ADDRESS_LINES)
                if (details.has(key)) address.setAddressLine(line++, details.getString(key));
        Bundle extras = new Bundle();
        // getString throws JSONException when display_name is missing, and that fails the whole
        // call, not just this place.
        extras.putString("display_name", place.getString("display_name"));
        // geojson is present only when the search asked for polygon_geojson. The object is stored
        // as its JSON text.
        if (place.has("geojson")) extras.putString("geojson", place.getJSONObject("geojson").toString());
        address.setExtras(extras);
        return address;
    }
}
