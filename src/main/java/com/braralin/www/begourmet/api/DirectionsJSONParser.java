/*
 * Turns a directions JSON reply into one flat list per route. parse walks routes, legs and steps.
 * For each leg it first adds a distance map and a duration map, then one lat/lng map for each
 * point that decodePoly extracts from every step's encoded polyline. Callers get a mixed list and
 * must tell entries apart by their keys. Parsing stops at the first error and returns the routes
 * completed so far.
 */
package com.braralin.www.begourmet.api;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsJSONParser {
    /** Receives a JSONObject and returns a list */
    public List<List<HashMap<String,String>>> parse(JSONObject jObject){

        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String,String>>>() ;

        JSONArray jRoutes = null;
        JSONArray jLegs = null;
        JSONArray jSteps = null;

        try {

            jRoutes = jObject.getJSONArray("routes");

            /** Traversing all routes */
            for(int i=0;i<jRoutes.length();i++){
                jLegs = ( (JSONObject)jRoutes.get(i)).getJSONArray("legs");
                // Raw list holding both text maps and point maps; it joins routes only after all
                // legs of its route have parsed.
                List path = new ArrayList<HashMap<String, String>>();

                /** Traversing all legs */
                for(int j=0;j<jLegs.length();j++){
                    JSONObject distance = ((JSONObject)jLegs.get(j)).getJSONObject("distance");

                    HashMap<String, String> dis = new HashMap<String, String>();
                    // Only the human-readable text of distance and duration is kept, not any
                    // numeric value.
                    dis.put("distance", distance.getString("text"));

                    JSONObject duration = ((JSONObject)jLegs.get(j)).getJSONObject("duration");

                    HashMap<String, String> dur = new HashMap<String, String>();
                    dur.put("duration", duration.getString("text"));

                    // Order matters: for each leg the distance map, then the duration map, precede
                    // that leg's points, so a two-leg route repeats the pair mid-list.
                    path.add(dis);
                    path.add(dur);

                    jSteps = ( (JSONObject)jLegs.get(j)).getJSONArray("steps");

                    /** Traversing all steps */
                    for(int k=0;k<jSteps.length();k++){
                        String polyline = "";
                        // A missing key throws JSONException, while a non-string points value
                        // throws ClassCastException, which the generic catch below swallows
                        // silently.
                        polyline = (String)((JSONObject)((JSONObject)jSteps.get(k)).get("polyline")).get("points");
                        List<LatLng> list = decodePoly(polyline);

                        /** Traversing all points */
                        for(int l=0; l<list.size(); l++){
                            HashMap<String, String> hm = new HashMap<String, String>();
                            // Coordinates are stored as Double.toString text, so readers must
                            // parse them back to numbers.
                            hm.put("lat", Double.toString( list.get(l).latitude) );
                            hm.put("lng", Double.toString( list.get(l).longitude) );
                            path.add(hm);
                        }
                    }
                }
                routes.add(path);
            }
        }catch (JSONException e){
            // Any error ends parsing; routes added so far are returned, and the route in progress
            // is dropped.
            e.printStackTrace();
        }
        catch (Exception e){
        }

        return routes;
    }

    /** Decodes an encoded polyline string into a list of points */
    private List<LatLng> decodePoly(String encoded) {

        List<LatLng> poly = new ArrayList<LatLng>();
        // lat and lng persist across loop iterations because each encoded pair is a delta from the
        // previous point.
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each char minus 63 is a 6-bit chunk whose low five bits are data, least
                // significant first; bit 0x20 means more chunks follow, e.g. chunk 0x25 adds 5 and
                // continues, then chunk 0x01 adds 1<<5 and stops, giving 37.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Zigzag sign: an odd result is negative, so 37 gives ~18 = -19 while 36 gives 18.
            int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dLat;

            shift = 0;
            result = 0;
            do {
                // Longitude uses the same chunk scheme right after latitude; a string ending
                // mid-pair throws StringIndexOutOfBoundsException.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;

            // Accumulated integers are degrees scaled by 1E5, e.g. 3850000 becomes 38.5.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }
}
