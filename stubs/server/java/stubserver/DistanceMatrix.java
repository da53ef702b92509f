/*
 * Replacement server (stubs/server): stands in for the app's backend and for Google's Distance
 * Matrix in tests and runs on this machine, which can reach neither. This file: the Distance
 * Matrix answer (GET maps.googleapis.com/maps/api/distancematrix/json), computed from the
 * coordinates: great-circle (haversine) distance, and duration at a fixed speed per mode.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * Parses both point lists, then fills one row per origin with one element per destination; texts
 * get a decimal comma for cs or sk languages.
 */
final class DistanceMatrix {

    /** Speeds in km/h. */
    static final Map<String, Double> SPEED_KMH = Map.of("walking", 5.0, "transit", 20.0, "driving", 35.0,
            "bicycling", 15.0);

    private DistanceMatrix() {
    }

    /**
     * origins and destinations are "lat,lng" lists separated by '|'; one row per origin, one
     * element per destination. Google answers HTTP 200 with a status field for request errors,
     * and so does this.
     */
    static JsonObject answer(Map<String, String> q) {
        String key = q.get("key");
        // Any non-blank key passes here; Google also rejects a key that is not valid.
        if (key == null || key.isBlank()) return status("REQUEST_DENIED", "You must use an API key.");
        String mode = q.getOrDefault("mode", "driving").toLowerCase(Locale.ROOT);
        Double speed = SPEED_KMH.get(mode);
        // Only in-range "lat,lng" pairs parse; addresses or place IDs, which Google accepts, give
        // INVALID_REQUEST here.
        double[][] origins = points(q.get("origins"));
        double[][] destinations = points(q.get("destinations"));
        if (speed == null || origins == null || destinations == null)
            return status("INVALID_REQUEST", "Invalid origins, destinations or mode.");
        boolean czech = q.getOrDefault("language", "en").toLowerCase(Locale.ROOT).matches("(cs|sk).*");

        JsonObject o = new JsonObject();
        // Addresses echo the coordinates to six decimals, where Google gives formatted addresses.
        o.add("destination_addresses", addresses(destinations));
        o.add("origin_addresses", addresses(origins));
        JsonArray rows = new JsonArray();
        for (double[] from : origins) {
            JsonArray elements = new JsonArray();
            for (double[] to : destinations) {
                long metres = Math.round(haversine(from, to));
                long seconds = Math.round(metres / (speed * 1000 / 3600));
                JsonObject distance = new JsonObject();
                distance.addProperty("text", distanceText(metres, czech));
                distance.addProperty("value", metres);
                JsonObject duration = new JsonObject();
                duration.addProperty("text", durationText(seconds, czech));
                duration.addProperty("value", seconds);
                JsonObject element = new JsonObject();
                element.add("distance", distance);
                element.add("duration", duration);
                // Every pair is OK here; Google can give NOT_FOUND or ZERO_RESULTS per element.
                element.addProperty("status", "OK");
                elements.add(element);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        o.add("rows", rows);
        o.addProperty("status", "OK");
        return o;
    }

    static double haversine(double[] a, double[] b) {
        double r = 6371008.8;
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double[][] points(String list) {
        if (list == null || list.isBlank()) return null;
        String[] parts = list.split("\\|");
        double[][] out = new double[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String[] ll = parts[i].split(",");
            if (ll.length != 2) return null;
            try {
                double lat = Double.parseDouble(ll[0].trim());
                double lng = Double.parseDouble(ll[1].trim());
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
                out[i] = new double[]{lat, lng};
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    private static JsonArray addresses(double[][] points) {
        JsonArray a = new JsonArray();
        for (double[] p : points) a.add(String.format(Locale.ROOT, "%.6f,%.6f", p[0], p[1]));
        return a;
    }

    private static String distanceText(long metres, boolean czech) {
        if (metres < 1000) return metres + " m";
        String km = String.format(Locale.ROOT, "%.1f", metres / 1000.0);
        return (czech ? km.replace('.', ',') : km) + " km";
    }

    private static String durationText(long seconds, boolean czech) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        long days = minutes / 1440, hours = minutes % 1440 / 60, mins = minutes % 60;
        StringBuilder b = new StringBuilder();
        if (days > 0) b.append(days).append(czech ? (days == 1 ? " den " : " dní ") : (days == 1 ? " day " : " days "));
        if (hours > 0) b.append(hours).append(czech ? " hod " : (hours == 1 ? " hour " : " hours "));
        if (mins > 0 || b.length() == 0) b.append(mins).append(czech ? " min" : (mins == 1 ? " min" : " mins"));
        return b.toString().trim();
    }

    private static JsonObject status(String status, String message) {
        JsonObject o = new JsonObject();
        o.add("destination_addresses", new JsonArray());
        o.add("origin_addresses", new JsonArray());
        o.add("rows", new JsonArray());
        o.addProperty("error_message", message);
        o.addProperty("status", status);
        return o;
    }
}
