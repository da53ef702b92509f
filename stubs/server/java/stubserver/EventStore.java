/*
 * Replacement server (stubs/server): stands in for the app's backend and for Google's Distance
 * Matrix in tests and runs on this machine, which can reach neither. This file: the event's data
 * (read from stubs/server/event.json, in the aggregate's data format) with a generation date per
 * change, so that GET /events/{bundle}/aggregate?lastupdate= answers only what changed since then.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class EventStore {

    /** The app id the app sends as the aggregate's bundle (AppData.resolveEventId, BuildUtil). */
    static final String APP_ID = "cz.raldaria.eventmobile.apetitpiknik";

    /** The aggregate's lists, by their JSON keys (AggregateData). */
    static final String[] LISTS = {"webviews", "menuItems", "vouchers", "vouchercategories", "partners",
            "providers", "shoppingcenters", "shops", "banners", "partnerBanner"};

    /** Generation dates as the app stores and echoes them: ISO 8601, UTC, milliseconds. */
    private static final DateTimeFormatter GENERATION =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);
    /** The vouchers' dateStart/dateEnd format (the app's BurdaDateFormat). */
    private static final DateTimeFormatter VOUCHER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    private static final class Item {
        JsonObject body;
        boolean deleted;
        long created;             // generation (epoch ms) at which the item appeared
        long changed;             // generation of its last change or deletion
    }

    private final Map<String, Item> items = new LinkedHashMap<>();   // key: list + "#" + id
    private JsonElement baseScreen;
    private String maxValidity;
    private int eventId;
    private final Set<Integer> knownEventIds = new HashSet<>();
    private long generation;
    private int cacheLinkThreshold;
    private final Map<String, byte[]> cacheFiles = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > 16;
        }
    };

    EventStore(Path file, int cacheLinkThreshold) throws IOException {
        this.cacheLinkThreshold = cacheLinkThreshold;
        JsonObject data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        String gen = Http.str(data, "generationDate");
        Long parsed = gen == null ? null : parseInstant(gen);
        generation = parsed != null ? parsed : System.currentTimeMillis();
        baseScreen = data.get("baseScreen");
        maxValidity = Http.str(data, "maxValidity");
        eventId = 0;
        for (String list : LISTS) {
            JsonElement arr = data.get(list);
            if (arr == null || !arr.isJsonArray()) continue;
            for (JsonElement e : arr.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.remove("status");
                Item it = new Item();
                it.body = o;
                it.created = it.changed = generation;
                items.put(list + "#" + o.get("id").getAsInt(), it);
                if (list.equals("vouchers") && eventId == 0 && o.has("eventId") && !o.get("eventId").isJsonNull())
                    eventId = o.get("eventId").getAsInt();
            }
        }
        if (eventId == 0) eventId = 1;
        knownEventIds.add(eventId);
    }

    // ---------------------------------------------------------------------------------------------
    // The aggregate

    /**
     * The answer to GET /events/{bundle}/aggregate. With no (or an unreadable, or a future)
     * lastupdate it carries every item as "new"; with an older one only what changed since then
     * ("new", "updated", "deleted"); with the current generation no data at all. serverTime is
     * always the current generation date. The data goes inline, or, when its JSON is longer than
     * the cache-link threshold, as a file at cacheLink.
     */
    synchronized JsonObject aggregate(String bundle, String lastUpdate) {
        if (!isCurrentBundle(bundle)) throw new Http.ApiError(404, "404", "Neznámá akce: " + bundle);
        JsonObject answer = new JsonObject();
        answer.addProperty("event", eventId);
        answer.addProperty("serverTime", format(generation));
        Long since = lastUpdate == null ? null : parseInstant(lastUpdate);
        if (since != null && since == generation) return answer;
        if (since != null && since > generation) since = null;

        JsonObject data = data(since);
        byte[] bytes = Http.GSON.toJson(data).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > cacheLinkThreshold) {
            String name = "aggregate-" + eventId + "-" + generation + "-" + Accounts.randomToken().substring(0, 8) + ".json";
            cacheFiles.put(name, bytes);
            answer.addProperty("cacheLink", "https://app.example/files/" + name);
            answer.addProperty("cacheSize", bytes.length);
        } else {
            answer.add("data", data);
        }
        return answer;
    }

    private JsonObject data(Long since) {
        JsonObject data = new JsonObject();
        data.addProperty("generationDate", format(generation));
        data.addProperty("maxValidity", maxValidity);
        data.add("baseScreen", baseScreen == null ? null : baseScreen.deepCopy());
        Map<String, JsonArray> lists = new LinkedHashMap<>();
        for (String list : LISTS) lists.put(list, new JsonArray());
        for (Map.Entry<String, Item> e : items.entrySet()) {
            Item it = e.getValue();
            String list = e.getKey().substring(0, e.getKey().indexOf('#'));
            String status;
            if (since == null) {
                if (it.deleted) continue;
                status = "new";
            } else {
                if (it.changed <= since) continue;
                if (it.deleted) {
                    if (it.created > since) continue;   // came and went in between
                    JsonObject gone = new JsonObject();
                    gone.add("id", it.body.get("id"));
                    gone.addProperty("status", "deleted");
                    lists.get(list).add(gone);
                    continue;
                }
                status = it.created > since ? "new" : "updated";
            }
            JsonObject o = it.body.deepCopy();
            o.addProperty("status", status);
            lists.get(list).add(o);
        }
        lists.forEach(data::add);
        return data;
    }

    /** A file cacheLink named, or null. */
    synchronized byte[] cacheFile(String name) {
        return cacheFiles.get(name);
    }

    boolean isCurrentBundle(String bundle) {
        return APP_ID.equals(bundle) || (APP_ID + ".stage").equals(bundle) || String.valueOf(eventId).equals(bundle);
    }

    /** Whether an event id in a path is this event's, now or before a change of id. */
    synchronized boolean isKnownEvent(String id) {
        try {
            return knownEventIds.contains(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Vouchers

    synchronized JsonObject voucher(int id) {
        Item it = items.get("vouchers#" + id);
        return it == null || it.deleted ? null : it.body.deepCopy();
    }

    synchronized Set<Integer> voucherIds() {
        Set<Integer> ids = new HashSet<>();
        items.forEach((k, it) -> {
            if (k.startsWith("vouchers#") && !it.deleted) ids.add(it.body.get("id").getAsInt());
        });
        return ids;
    }

    synchronized List<JsonObject> vouchers() {
        List<JsonObject> out = new ArrayList<>();
        items.forEach((k, it) -> {
            if (k.startsWith("vouchers#") && !it.deleted) out.add(it.body.deepCopy());
        });
        return out;
    }

    synchronized JsonObject webviewByLink(String link) {
        for (Map.Entry<String, Item> e : items.entrySet()) {
            Item it = e.getValue();
            if (e.getKey().startsWith("webviews#") && !it.deleted && link.equals(Http.str(it.body, "link")))
                return it.body.deepCopy();
        }
        return null;
    }

    /** Whether the voucher's dateStart/dateEnd (open when null or empty) include now. */
    static boolean isValidNow(JsonObject voucher) {
        Instant now = Instant.now();
        String from = Http.str(voucher, "dateStart");
        String to = Http.str(voucher, "dateEnd");
        try {
            if (from != null && !from.isEmpty() && !OffsetDateTime.parse(from, VOUCHER_DATE).toInstant().isBefore(now))
                return false;
            return to == null || to.isEmpty() || OffsetDateTime.parse(to, VOUCHER_DATE).toInstant().isAfter(now);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Changes (test hooks)

    /** Adds or replaces an item of one list (its JSON must carry "id"); a new generation. */
    synchronized void updateItem(String list, JsonObject item) {
        checkList(list);
        if (!item.has("id")) throw new IllegalArgumentException("An item needs an id");
        long gen = nextGeneration();
        String key = list + "#" + item.get("id").getAsInt();
        JsonObject body = item.deepCopy();
        body.remove("status");
        Item it = items.get(key);
        if (it == null || it.deleted) {
            it = new Item();
            it.created = gen;
            items.put(key, it);
        }
        it.body = body;
        it.deleted = false;
        it.changed = gen;
    }

    /** Deletes an item of one list; a new generation. False when there is no such item. */
    synchronized boolean deleteItem(String list, int id) {
        checkList(list);
        Item it = items.get(list + "#" + id);
        if (it == null || it.deleted) return false;
        it.deleted = true;
        it.changed = nextGeneration();
        return true;
    }

    /** A new generation date with no change in the data. */
    synchronized String bumpGeneration() {
        nextGeneration();
        return format(generation);
    }

    /** The event gets another id: every item is new again under it, vouchers carry the new id. */
    synchronized void setEventId(int id) {
        long gen = nextGeneration();
        eventId = id;
        knownEventIds.add(id);
        items.values().removeIf(it -> it.deleted);
        items.forEach((k, it) -> {
            it.created = it.changed = gen;
            if (k.startsWith("vouchers#")) it.body.addProperty("eventId", id);
        });
    }

    synchronized int eventId() {
        return eventId;
    }

    synchronized String generationDate() {
        return format(generation);
    }

    synchronized void setCacheLinkThreshold(int bytes) {
        cacheLinkThreshold = bytes;
    }

    private long nextGeneration() {
        generation = Math.max(System.currentTimeMillis(), generation + 1);
        return generation;
    }

    private static void checkList(String list) {
        for (String l : LISTS) if (l.equals(list)) return;
        throw new IllegalArgumentException("Unknown list " + list + "; one of " + String.join(", ", LISTS));
    }

    private static String format(long epochMs) {
        return GENERATION.format(Instant.ofEpochMilli(epochMs));
    }

    /** ISO 8601 with an offset ("Z", "+01:00" or "+0100"); a space where a '+' was lost counts as '+'. */
    static Long parseInstant(String text) {
        String s = text.trim().replace(' ', '+');
        try {
            return OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]xx"))
                        .toInstant().toEpochMilli();
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }
}
