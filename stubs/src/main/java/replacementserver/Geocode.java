// Part of the replacement server (see ReplacementServer). Stands in for Google's reverse geocoding
// at http://maps.googleapis.com/maps/api/geocode/json?latlng=LAT,LNG&language=..&sensor=..: the
// answer is the address of the nearest place in stubs/server/places.json.
package replacementserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reverse-geocodes a latlng GET to the single nearest place in places by haversine distance; an
 * empty place list gives ZERO_RESULTS.
 */
final class Geocode {
    private final List<Object> places;

    Geocode(List<Object> places) {
        this.places = places;
    }

    void serve(Call c) throws IOException {
        if (!c.method.equals("GET") || !c.path.equals("/maps/api/geocode/json")) {
            c.json(404, Json.obj("results", new ArrayList<>(), "status", "NOT_FOUND"));
            return;
        }
        double lat, lng;
        try {
            String[] latlng = c.param("latlng").split(",");
            lat = Double.parseDouble(latlng[0].trim());
            lng = Double.parseDouble(latlng[1].trim());
        } catch (RuntimeException e) {
            c.json(200, Json.obj("results", new ArrayList<>(), "status", "INVALID_REQUEST"));
            return;
        }
        Map<String, Object> nearest = null;
        double best = Double.MAX_VALUE;
        for (Object o : places) {
            Map<String, Object> p = Json.map(o);
            double d = distanceKm(lat, lng, ((Number) p.get("lat")).doubleValue(), ((Number) p.get("lng")).doubleValue());
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        if (nearest == null) {
            c.json(200, Json.obj("results", new ArrayList<>(), "status", "ZERO_RESULTS"));
            return;
        }
        List<Object> results = new ArrayList<>();
        // Unlike Google's answer, this one ignores the language parameter and carries no
        // address_components or types.
        results.add(Json.obj("formatted_address", Json.str(nearest, "formatted_address"),
                "geometry", Json.obj("location", Json.obj("lat", nearest.get("lat"), "lng", nearest.get("lng")))));
        c.json(200, Json.obj("results", results, "status", "OK"));
    }

    /** Great-circle distance (haversine). */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
