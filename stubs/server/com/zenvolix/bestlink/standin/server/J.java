// Part of the stand-in back-end server (see StandInServer): JSON, time and paging helpers shared by the
// endpoint groups.
package com.zenvolix.bestlink.standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class J {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final long DAY = 86_400_000L;

    private J() {}

    /** An object from key/value pairs; values are turned into JSON by Gson. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], t(kv[i + 1]));
        return o;
    }

    static JsonElement t(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return GSON.toJsonTree(v);
    }

    static JsonArray arr(Collection<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }

    static JsonObject copy(JsonObject o) {
        return o == null ? null : o.deepCopy();
    }

    /** Copies every member of src into dst (overwriting), skipping the given keys. */
    static JsonObject merge(JsonObject dst, JsonObject src, String... skip) {
        if (src == null) return dst;
        outer:
        for (Map.Entry<String, JsonElement> e : src.entrySet()) {
            for (String s : skip) if (s.equals(e.getKey())) continue outer;
            dst.add(e.getKey(), e.getValue());
        }
        return dst;
    }

    static boolean has(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull();
    }

    static String s(JsonObject o, String k) {
        if (!has(o, k)) return null;
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String s(JsonObject o, String k, String def) {
        String v = s(o, k);
        return v == null ? def : v;
    }

    static Double dn(JsonObject o, String k) {
        String v = s(o, k);
        if (v == null || v.isEmpty()) return null;
        try {
            return Double.valueOf(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double d(JsonObject o, String k, double def) {
        Double v = dn(o, k);
        return v == null ? def : v;
    }

    static long l(JsonObject o, String k, long def) {
        Double v = dn(o, k);
        return v == null ? def : v.longValue();
    }

    static int i(JsonObject o, String k, int def) {
        Double v = dn(o, k);
        return v == null ? def : v.intValue();
    }

    static JsonObject obj(JsonObject o, String k) {
        return has(o, k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    static JsonArray ja(JsonObject o, String k) {
        return has(o, k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString());
        return out;
    }

    // ---- time (the JVM's default zone, as the app's) ----

    static String fmt(long ms, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    static String dateTime(long ms) {
        return fmt(ms, "yyyy-MM-dd HH:mm:ss");
    }

    /** Epoch ms from a number or from "yyyy[-MM[-dd[ HH:mm[:ss]]]]"; def when absent or unreadable. */
    static long time(String v, long def) {
        if (v == null || v.isEmpty()) return def;
        try {
            double d = Double.parseDouble(v);
            return (long) (d < 1e11 ? d * 1000 : d);
        } catch (NumberFormatException ignored) {
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy-MM", "yyyyMMdd", "yyyy"};
        for (String p : patterns) {
            if (p.length() != v.length()) continue;
            try {
                return new SimpleDateFormat(p).parse(v).getTime();
            } catch (Exception ignored) {
            }
        }
        return def;
    }

    static Calendar cal(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c;
    }

    static long dayStart(long ms) {
        Calendar c = cal(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** [start, end) of the period of the given kind holding ms: day, week (Monday to Sunday), month, year. */
    static long[] period(String kind, long ms) {
        Calendar c = cal(dayStart(ms));
        switch (kind) {
            case "week": {
                int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                c.add(Calendar.DAY_OF_MONTH, -back);
                long s = c.getTimeInMillis();
                c.add(Calendar.DAY_OF_MONTH, 7);
                return new long[]{s, c.getTimeInMillis()};
            }
            case "month": {
                c.set(Calendar.DAY_OF_MONTH, 1);
                long s = c.getTimeInMillis();
                c.add(Calendar.MONTH, 1);
                return new long[]{s, c.getTimeInMillis()};
            }
            case "year": {
                c.set(Calendar.DAY_OF_YEAR, 1);
                long s = c.getTimeInMillis();
                c.add(Calendar.YEAR, 1);
                return new long[]{s, c.getTimeInMillis()};
            }
            default: {
                long s = c.getTimeInMillis();
                c.add(Calendar.DAY_OF_MONTH, 1);
                return new long[]{s, c.getTimeInMillis()};
            }
        }
    }

    static long monthStart(long ms) {
        return period("month", ms)[0];
    }

    static int age(String birthday) {
        long b = time(birthday, Long.MIN_VALUE);
        if (b == Long.MIN_VALUE) return 0;
        Calendar now = Calendar.getInstance(), bc = cal(b);
        int a = now.get(Calendar.YEAR) - bc.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < bc.get(Calendar.DAY_OF_YEAR)) a--;
        return Math.max(a, 0);
    }

    // ---- lists ----

    static List<JsonObject> sortDesc(List<JsonObject> items, final String field) {
        List<JsonObject> out = new ArrayList<>(items);
        out.sort(Comparator.comparingDouble((JsonObject o) -> d(o, field, 0)).reversed());
        return out;
    }

    /**
     * One page of items (already in order). pageNum pages by number; fieldIndex is the cursor: the
     * value of cursorField of the last item the caller holds, or, when no item has that value, the
     * count of items already loaded.
     */
    static JsonArray page(List<JsonObject> items, JsonObject p, String cursorField) {
        int size = i(p, "pageSize", Integer.MAX_VALUE);
        if (size <= 0) size = Integer.MAX_VALUE;
        int from = 0;
        String cursor = s(p, "fieldIndex");
        if (cursor != null && !cursor.isEmpty()) {
            from = -1;
            for (int k = 0; k < items.size(); k++) {
                String v = s(items.get(k), cursorField);
                if (v != null && (v.equals(cursor) || sameNumber(v, cursor))) {
                    from = k + 1;
                    break;
                }
            }
            if (from < 0) from = (int) Math.max(0, Math.min(items.size(), d(p, "fieldIndex", 0)));
        } else if (has(p, "pageNum")) {
            from = (int) Math.min(items.size(), (long) Math.max(0, i(p, "pageNum", 1) - 1) * size);
        }
        JsonArray out = new JsonArray();
        for (int k = from; k < items.size() && out.size() < size; k++) out.add(items.get(k));
        return out;
    }

    private static boolean sameNumber(String a, String b) {
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }
}
