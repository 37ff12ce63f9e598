// Part of the stand-in back-end server (see StandInServer): the supported-device catalogue, devices bound to
// accounts (by mac or imei), the 4G watches (F / K series) that the app drives only through this server
// (their settings and commands, white list, SIM card, reports, footprints), location fences, memos, the
// watch chat groups and weather.
package com.zenvolix.bestlink.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

final class Devices {
    private Devices() {}

    /** Commands that set one watch setting to their first parameter. */
    private static final String[][] ONE = {{"LOWBAT", "lowbat"}, {"PEDO", "pedo"}, {"REMOVE", "remove"}, {"FALLDOWN", "fallDown"},
            {"SHAKE", "shake"}, {"UPLOAD", "location"}, {"oxstart", "oxstart"}, {"wdstart", "wdstart"}, {"hrtstart", "hrtstart"},
            {"bldstart", "bldstart"}, {"profile", "profile"}, {"CENTER", "center"}};
    /** Commands that set one watch setting to their parameters joined by ",". */
    private static final String[][] JOINED = {{"PHL", "phl"}, {"SOS", "sos"}, {"BOOTOFF", "bootoff"}, {"REMIND", "remind"},
            {"SEDENTARY", "sedentary"}, {"SILENCETIME2", "silenceTime"}};

    static void install(StandInServer s) {
        // ---- catalogue (operator content "devices") and the unit registry ("deviceUnits")
        s.pub("/client/device/list", r -> J.page(s.content("devices", null), r.p, "pid"));
        s.pub("/client/device/", r -> {
            for (JsonObject d : s.content("devices", null)) if (r.tail.equals(J.s(d, "duid"))) return d;
            throw new StandInServer.Fail(404, "no such device model");
        });
        s.pub("/client/device/by/alias", r -> {
            JsonObject d = byAlias(s, r.need("deviceAlias"));
            if (d == null) throw new StandInServer.Fail(404, "no such device model");
            return d;
        });
        s.pub("/device/getInfoByUuid", r -> {
            JsonObject u = unit(s, r.need("uuid"));
            if (u == null) throw new StandInServer.Fail(404, "unknown device");
            return u;
        });
        s.on("/device/existMac", r -> {
            String mac = r.need("mac");
            JsonObject u = unit(s, mac);
            return s.activatedMacs.contains(mac) || (u != null && J.i(u, "activated", 0) == 1) || "true".equals(J.s(u, "activated"));
        });
        s.on("/device/redeemMacBindDevice", r -> {
            String mac = r.need("mac"), code = r.s("activationCode");
            if (code == null || !s.activationCodes.remove(code.trim())) return false;
            s.activatedMacs.add(mac);
            return true;
        });

        // ---- devices of an account
        s.on("/user/device/match", r -> match(s, r));
        s.on("/user/device/getUserMatch", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject d : s.list(r.member("uid"), "devices")) out.add(live(s, d));
            out.sort((a, b) -> J.i(b, "state", 0) - J.i(a, "state", 0));
            return J.page(out, r.p, "pid");
        });
        s.on("/user/device/removeMatch", r -> {
            for (JsonObject d : mine(s, r)) {
                d.addProperty("state", 0);
                unwear(s, d, r.member("uid"));
            }
            return null;
        });
        s.on("/user/device/delMatch", r -> {
            for (JsonObject d : mine(s, r)) unwear(s, d, r.member("uid"));
            s.list(r.member("uid"), "devices").removeAll(mine(s, r));
            return null;
        });
        s.on("/user/device/updateMatchPw", r -> {
            for (JsonObject d : mine(s, r)) d.addProperty("password", r.s("password"));
            return null;
        });

        // ---- 4G watches
        s.on("/device/getByUuid", r -> info(watch(s, r.need("uuid"))));
        s.on("/device/send/command", r -> command(s, r));
        s.on("/device/qeury/number", r -> J.s(watch(s, r.need("imei")), "number", ""));
        s.on("/device/query/address/book", r -> J.ja(watch(s, r.need("imei")), "whitelist"));
        s.on("/device/add/address/book/", r -> {
            JsonArray wl = J.ja(watch(s, r.tail), "whitelist");
            String phone = r.need("phone");
            for (JsonElement e : wl) {
                JsonObject c = e.getAsJsonObject();
                if (phone.equals(J.s(c, "whitenumber")) && !J.has(c, "delete_month")) throw new StandInServer.Fail(409, "number already listed");
            }
            wl.add(J.o("state", 1, "delete_state", 0, "delete_request", 0, "delete_month", null, "iccid", null,
                    "msisdn", J.s(s.devices.get(r.tail), "number"), "whitenumber", phone, "remark", r.s("remark")));
            return null;
        });
        s.on("/device/del/address/book/", r -> {
            JsonObject dev = watch(s, r.tail);
            String month = J.fmt(System.currentTimeMillis(), "yyyy-MM");
            List<String> phones = J.strings(J.ja(r.p, "phones"));
            for (JsonElement e : J.ja(dev, "whitelist")) {
                JsonObject c = e.getAsJsonObject();
                if (J.has(c, "delete_month") && month.equals(J.s(c, "delete_month")) && !phones.isEmpty())
                    throw new StandInServer.Fail(429, "numbers can be deleted once a month");
            }
            for (JsonElement e : J.ja(dev, "whitelist")) {
                JsonObject c = e.getAsJsonObject();
                if (phones.contains(J.s(c, "whitenumber")) && !J.has(c, "delete_month")) {
                    c.addProperty("delete_state", 1);
                    c.addProperty("delete_request", 1);
                    c.addProperty("delete_month", month);
                }
            }
            return null;
        });
        s.on("/recharge/order/sim/state/", r -> {
            watch(s, r.tail);
            return J.o("status", 1, "data", s.activeSims.contains(r.tail) ? "已激活" : "未激活");
        });
        s.on("/recharge/order/active/order/", r -> {
            watch(s, r.tail);
            if (!s.activeSims.contains(r.tail) && !s.paidSims.contains(r.tail)) throw new StandInServer.Fail(402, "SIM activation needs a paid order");
            s.activeSims.add(r.tail);
            return true;
        });
        s.on("/recharge/lines/get-ecv5-real-status", r -> J.o("imei", r.need("imei"), "status", 0));
        s.on("/recharge/lines/get-ecv5-real-links", r -> J.o("imei", r.need("imei"), "link", s.config("ecRealNameLink")));

        // ---- fences and locations
        s.on("/geography/fence/", r -> {
            if (!r.tail.isEmpty()) throw new StandInServer.Fail(404, "no such endpoint");
            String fam = r.member("familyUserId");
            long now = System.currentTimeMillis();
            JsonObject f = J.merge(J.o("duid", s.duid(), "createTime", J.dateTime(now), "updateTime", J.dateTime(now),
                    "createUserId", r.uid, "updateUserId", r.uid, "mainUserId", r.member("mainUserId"), "familyUserId", fam), r.p);
            s.list(fam, "fence").add(f);
            return f;
        });
        s.on("/geography/fence/list/by/user", r -> s.list(r.member("familyUserId"), "fence"));
        s.on("/geography/fence/update/", r -> {
            JsonObject f = fence(s, r.tail);
            J.merge(f, r.p, "duid", "familyUserId", "mainUserId");
            f.addProperty("updateTime", J.dateTime(System.currentTimeMillis()));
            f.addProperty("updateUserId", r.uid);
            return null;
        });
        s.on("/geography/fence/del", r -> {
            JsonArray ids = r.arr != null ? r.arr : J.ja(r.p, "duids");
            for (List<JsonObject> l : allLists(s, "fence")) Accounts.removeWhere(l, "duid", ids);
            return null;
        });
        s.on("/geography/fence/upload/location", r -> {
            String fam = r.member("familyUserId");
            Double lat = J.dn(r.p, "lat"), lon = J.dn(r.p, "lon");
            if (lat == null || lon == null) throw new StandInServer.Fail(400, "missing lat / lon");
            footprint(s, fam, lat, lon, r.p);
            return null;
        });

        // ---- memos (reminders on the watch)
        s.on("/memoria/book/user", r -> s.list(r.member("uid"), "memo"));
        s.on("/memoria/book/", r -> {
            if (r.tail.isEmpty()) {
                JsonObject m = J.merge(J.o("duid", s.duid(), "state", 0, "createTime", System.currentTimeMillis()), r.p);
                s.list(r.member("uid"), "memo").add(m);
                return m;
            }
            J.merge(memo(s, r.tail), r.p, "duid");
            return null;
        });
        s.on("/memoria/book/switch/", r -> {
            memo(s, r.tail).addProperty("state", J.i(r.p, "state", 0));
            return null;
        });
        s.on("/memoria/book/list", r -> {
            if (r.arr == null) throw new StandInServer.Fail(400, "expected an array of duids");
            for (List<JsonObject> l : allLists(s, "memo")) Accounts.removeWhere(l, "duid", r.arr);
            return null;
        });

        // ---- chat groups of the 4G watches
        s.on("/chat/group/list", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject dev : s.devices.values()) if (groupMembers(s, dev).contains(r.member("uid"))) out.add(groupView(s, dev, r.member("uid")));
            return out;
        });
        s.on("/chat/group/chat/record", r -> {
            JsonObject dev = group(s, r.need("groupId"));
            List<JsonObject> all = new ArrayList<>();
            for (JsonElement e : J.ja(dev, "chat")) all.add(e.getAsJsonObject());
            int size = J.i(r.p, "pageSize", 50), page = Math.max(1, J.i(r.p, "pageNum", 1));
            int to = Math.max(0, all.size() - (page - 1) * size), from = Math.max(0, to - size);
            dev.getAsJsonObject("read").addProperty(r.uid, all.size());
            return J.sortDesc(all.subList(from, to), "pid");
        });
        s.on("/chat/group/user/list", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (String uid : groupMembers(s, group(s, r.need("groupId")))) {
                JsonObject u = s.users.get(uid);
                if (u != null) out.add(J.o("uid", uid, "userName", J.s(u, "userName"), "nickName", J.s(u, "nickName"), "avatar", J.s(u, "avatar")));
            }
            return out;
        });
        s.on("/chat/group/update", r -> {
            group(s, r.need("duid")).addProperty("groupName", r.s("name"));
            return null;
        });
        s.on("/chat/group/top/one", r -> {
            group(s, r.need("groupId")).getAsJsonObject("tops").addProperty(r.member("uid"), J.i(r.p, "istop", 0));
            return null;
        });
        s.on("/chat/group/clear/unread/num", r -> {
            JsonObject dev = group(s, r.need("groupId"));
            dev.getAsJsonObject("read").addProperty(r.member("uid"), J.ja(dev, "chat").size());
            return null;
        });
        s.on("/chat/group/send/voice", r -> {
            JsonObject dev = group(s, r.member("groupId", "duid"));
            byte[] amr = r.files.isEmpty() ? new byte[0] : r.files.values().iterator().next();
            String key = "chat/" + s.duid() + ".amr";
            s.objects.put(key, amr);
            chat(s, dev, r.uid, 2, "", null, s.ossUrl(key), J.l(r.p, "length", 0));
            return s.ossUrl(key);
        });

        // ---- weather (outside data: operator content "weather")
        StandInServer.Handler weather = r -> {
            List<JsonObject> w = s.content("weather", null);
            if (w.isEmpty()) throw new StandInServer.Fail(503, "weather unavailable");
            return w.get(0);
        };
        s.on("/user/device/gdWeather", weather);
        s.on("/user/device/weather", weather);
    }

    // ---------------------------------------------------------------- catalogue

    static JsonObject byAlias(StandInServer s, String alias) {
        for (JsonObject d : s.content("devices", null))
            if (alias.equalsIgnoreCase(J.s(d, "deviceAlias", "")) || alias.equalsIgnoreCase(J.s(d, "alias", ""))) return d;
        return null;
    }

    private static JsonObject unit(StandInServer s, String uuid) {
        for (JsonObject u : s.content("deviceUnits", null))
            if (uuid.equalsIgnoreCase(J.s(u, "uuid", "")) || uuid.equalsIgnoreCase(J.s(u, "imei", "")) || uuid.equalsIgnoreCase(J.s(u, "mac", "")))
                return u;
        return null;
    }

    /** The catalogue entry a bind request or unit names (by deviceDuid, alias or the unit registry), or an empty object. */
    private static JsonObject catalogue(StandInServer s, JsonObject p) {
        String duid = J.s(p, "deviceDuid");
        for (JsonObject d : s.content("devices", null)) if (duid != null && duid.equals(J.s(d, "duid"))) return J.copy(d);
        String alias = J.s(p, "deviceAlias", J.s(p, "alias"));
        JsonObject u = unit(s, J.s(p, "imei", J.s(p, "mac", "")));
        if (alias == null && u != null) alias = J.s(u, "deviceAlias");
        JsonObject d = alias == null ? null : byAlias(s, alias);
        return d == null ? new JsonObject() : J.copy(d);
    }

    // ---------------------------------------------------------------- account devices

    private static Object match(StandInServer s, StandInServer.Req r) {
        String uid = r.member("uid"), imei = r.s("imei"), mac = r.s("mac");
        String key = imei != null && !imei.isEmpty() ? imei : mac;
        if (key == null || key.isEmpty()) throw new StandInServer.Fail(400, "missing mac or imei");
        if (imei != null && !imei.isEmpty()) {
            JsonObject dev = ensure(s, imei);
            if (!J.has(dev, "wearer")) dev.addProperty("wearer", uid);
        }
        return put(s, uid, key, imei != null && !imei.isEmpty(), r.p);
    }

    /** Adds or refreshes the device in the user's list as the one in use (state 1). */
    private static JsonObject put(StandInServer s, String uid, String key, boolean isImei, JsonObject p) {
        List<JsonObject> mine = s.list(uid, "devices");
        JsonObject rec = null;
        for (JsonObject d : mine) {
            if (key.equals(J.s(d, isImei ? "imei" : "mac"))) rec = d;
            else d.addProperty("state", 0);
        }
        if (rec == null) {
            rec = catalogue(s, p);
            if (J.has(rec, "duid")) rec.add("deviceDuid", rec.get("duid"));
            rec.addProperty("duid", s.duid());
            rec.addProperty("pid", s.pid());
            rec.addProperty("createTime", System.currentTimeMillis());
            mine.add(rec);
        }
        J.merge(rec, p, "uid", "uuid", "serverFlag", "country", "lang", "code", "mainUserId", "nickName", "relation", "phone", "email", "duid");
        rec.addProperty("state", 1);
        return rec;
    }

    private static List<JsonObject> mine(StandInServer s, StandInServer.Req r) {
        String mac = r.s("mac"), imei = r.s("imei");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : s.list(r.member("uid"), "devices")) {
            if ((mac != null && !mac.isEmpty() && mac.equals(J.s(d, "mac"))) || (imei != null && !imei.isEmpty() && imei.equals(J.s(d, "imei")))) out.add(d);
        }
        return out;
    }

    /** A user who unbinds the 4G watch they wear no longer wears it. */
    private static void unwear(StandInServer s, JsonObject d, String uid) {
        JsonObject dev = J.has(d, "imei") ? s.devices.get(J.s(d, "imei")) : null;
        if (dev != null && uid.equals(J.s(dev, "wearer"))) dev.remove("wearer");
    }

    /** A device row with the live state of a 4G watch (battery, online). */
    private static JsonObject live(StandInServer s, JsonObject d) {
        JsonObject out = J.copy(d);
        JsonObject dev = J.has(d, "imei") ? s.devices.get(J.s(d, "imei")) : null;
        if (dev != null) {
            out.addProperty("batteryPower", J.i(dev, "electric", 0));
            out.addProperty("online", J.i(dev, "online", 0));
        }
        return out;
    }

    // ---------------------------------------------------------------- 4G watches

    static JsonObject ensure(StandInServer s, String imei) {
        JsonObject dev = s.devices.get(imei);
        if (dev == null) {
            dev = J.o("imei", imei, "duid", s.duid(), "electric", 0, "lat", null, "lon", null, "online", 0, "number", "",
                    "updateTime", null, "updateTimeInMillis", 0, "groupName", null, "tops", new JsonObject(), "read", new JsonObject(),
                    "whitelist", new JsonArray(), "commands", new JsonArray(), "chat", new JsonArray(),
                    "settings", J.o("functionList", 0, "profile", 1, "lowbat", 0, "pedo", 0, "remove", 0, "removeSms", 0, "fallDown", 0,
                            "shake", 0, "location", 0, "oxstart", 0, "wdstart", 0, "hrtstart", 0, "bldstart", 0, "sosSms", 0,
                            "remind", "", "bootoff", "", "sedentary", "", "center", "", "phl", "", "sos", "", "wifiName", "", "wifiPassword", ""));
            JsonObject u = unit(s, imei);
            if (u != null) J.merge(dev, u, "uuid", "imei", "duid", "pid");
            s.devices.put(imei, dev);
        }
        return dev;
    }

    private static JsonObject watch(StandInServer s, String imei) {
        JsonObject dev = imei == null ? null : s.devices.get(imei);
        if (dev == null) throw new StandInServer.Fail(404, "device not bound");
        return dev;
    }

    /** Binds a 4G watch to the relative who wears it (from /family/bindDevice). */
    static void bindWearer(StandInServer s, String imei, String uid, JsonObject p) {
        JsonObject dev = ensure(s, imei);
        dev.addProperty("wearer", uid);
        JsonObject q = J.o("imei", imei);
        JsonObject u = unit(s, imei);
        if (u != null) q.addProperty("deviceAlias", J.s(u, "deviceAlias"));
        put(s, uid, imei, true, q);
    }

    /** The 4G watch a member wears (the last bound), or null. */
    static JsonObject wornBy(StandInServer s, String uid) {
        JsonObject found = null;
        for (JsonObject dev : s.devices.values()) if (uid != null && uid.equals(J.s(dev, "wearer"))) found = dev;
        return found;
    }

    static JsonObject catalogueView(StandInServer s, JsonObject dev) {
        String imei = J.s(dev, "imei");
        for (JsonObject d : s.list(J.s(dev, "wearer"), "devices")) if (imei.equals(J.s(d, "imei"))) return live(s, d);
        JsonObject c = catalogue(s, J.o("imei", imei));
        c.addProperty("imei", imei);
        return c;
    }

    /** The watch settings as the F / K settings screens read them (FSeriesDeviceSettings: city as "City", street as "Str"). */
    static JsonObject settingsView(JsonObject dev) {
        JsonObject out = J.copy(dev.getAsJsonObject("settings"));
        for (String k : new String[]{"imei", "electric", "updateTime"}) out.add(k, J.t(dev.get(k)));
        out.add("City", J.t(dev.get("city")));
        out.add("Str", J.t(dev.get("street")));
        out.addProperty("lat", J.d(dev, "lat", -1.0));
        out.addProperty("lon", J.d(dev, "lon", -1.0));
        return out;
    }

    /** DeviceInfoData: battery, position, contacts, time of the last report. */
    private static JsonObject info(JsonObject dev) {
        JsonObject set = dev.getAsJsonObject("settings");
        return J.o("imei", J.s(dev, "imei"), "electric", J.i(dev, "electric", 0), "lat", J.dn(dev, "lat"), "lon", J.dn(dev, "lon"),
                "phl", J.s(set, "phl"), "sos", J.s(set, "sos"), "updateTime", J.s(dev, "updateTime"),
                "updateTimeInMillis", J.l(dev, "updateTimeInMillis", 0), "online", J.i(dev, "online", 0),
                "city", J.s(dev, "city"), "street", J.s(dev, "street"));
    }

    private static Object command(StandInServer s, StandInServer.Req r) {
        JsonObject dev = watch(s, r.need("imei"));
        String cmd = r.need("cmd");
        List<String> params = J.strings(J.ja(r.p, "params"));
        JsonObject rec = J.o("cmd", cmd, "factory", r.s("factory"), "params", J.ja(r.p, "params"), "uid", r.member("uid"),
                "time", System.currentTimeMillis());
        dev.getAsJsonArray("commands").add(rec);
        JsonObject set = dev.getAsJsonObject("settings");
        for (String[] c : ONE) {
            if (c[0].equals(cmd) && !params.isEmpty()) {
                String v = params.get(0);
                try {
                    set.addProperty(c[1], Integer.parseInt(v));
                } catch (NumberFormatException e) {
                    set.addProperty(c[1], v);
                }
            }
        }
        for (String[] c : JOINED) if (c[0].equals(cmd)) set.addProperty(c[1], String.join(",", nonNull(params)));
        if ("PHL2".equals(cmd) || "PHL3".equals(cmd)) { // K watch: the 2nd and 3rd group of 5 contacts follow the PHL group
            String phl = J.s(set, "phl", "");
            set.addProperty("phl", (phl.isEmpty() ? "" : phl + ",") + String.join(",", nonNull(params)));
        } else if ("WIFISET".equals(cmd)) {
            set.addProperty("wifiName", params.isEmpty() ? "" : params.get(0));
            set.addProperty("wifiPassword", params.size() < 2 ? "" : params.get(1));
        } else if ("MESSAGE".equals(cmd)) {
            String text = params.isEmpty() ? "" : params.get(0);
            chat(s, dev, r.member("uid"), 1, text, unescape(text), "", 0);
        } else if ("TK".equals(cmd)) { // F: [seconds, voice]; K: [voice]
            long secs = params.size() < 2 ? 0 : (long) J.d(J.o("v", params.get(0)), "v", 0);
            chat(s, dev, r.member("uid"), 2, params.isEmpty() ? "" : params.get(params.size() - 1), null, "", secs * 1000);
        } else if ("POWEROFF".equals(cmd)) {
            dev.addProperty("online", 0);
        }
        return true;
    }

    private static List<String> nonNull(List<String> l) {
        List<String> out = new ArrayList<>();
        for (String v : l) out.add(v == null ? "" : v);
        return out;
    }

    /** Decodes the app's chat text: four hex digits a character (CommonKit.encodeToUnicode); other text is kept. */
    private static String unescape(String t) {
        if (t.length() % 4 != 0) return t;
        StringBuilder b = new StringBuilder();
        try {
            for (int k = 0; k < t.length(); k += 4) b.append((char) Integer.parseInt(t.substring(k, k + 4), 16));
        } catch (NumberFormatException e) {
            return t;
        }
        return b.toString();
    }

    /** A 4G watch report (test-facing, see StandInServer.deviceReport). */
    static void report(StandInServer s, String imei, JsonObject p) {
        JsonObject dev = ensure(s, imei);
        long now = System.currentTimeMillis();
        for (String k : new String[]{"electric", "lat", "lon", "city", "street", "online", "wearing", "number"}) if (p.has(k)) dev.add(k, p.get(k));
        dev.addProperty("updateTime", J.dateTime(now));
        dev.addProperty("updateTimeInMillis", now);
        if (!p.has("online")) dev.addProperty("online", 1);
        String wearer = J.s(dev, "wearer");
        if (wearer == null) return;
        if (J.has(p, "lat") && J.has(p, "lon")) footprint(s, wearer, J.d(p, "lat", 0), J.d(p, "lon", 0), p);
        if (J.has(p, "measureItemType")) Measures.store(s, wearer, p, J.s(p, "measureItemType"), "watch");
    }

    /** Adds a position to a member's footprint; within 200 m of the last point of the day it extends that stay. */
    static void footprint(StandInServer s, String uid, double lat, double lon, JsonObject p) {
        List<JsonObject> l = s.list(uid, "m:footprint");
        long now = J.l(p, "recordTime", System.currentTimeMillis());
        JsonObject last = l.isEmpty() ? null : l.get(l.size() - 1);
        if (last != null && J.dayStart(J.l(last, "recordTime", 0)) == J.dayStart(now)
                && meters(J.d(last, "lat", 0), J.d(last, "lon", 0), lat, lon) < 200) {
            last.addProperty("endTime", J.dateTime(now));
            last.addProperty("tag", 1);
            return;
        }
        l.add(J.o("pid", J.s(p, "pid"), "duid", s.duid(), "uid", uid, "recordTime", now, "day", J.dayStart(now), "uploadTime", System.currentTimeMillis(),
                "startTime", J.dateTime(now), "endTime", J.dateTime(now), "lat", lat, "lon", lon, "tag", 0, "measureMode", 0, "radius", 200,
                "city", J.s(p, "city", ""), "street", J.s(p, "street"), "dist", J.s(p, "dist"), "pro", J.s(p, "pro", "")));
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double r = 6_371_000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- fences, memos

    private static List<List<JsonObject>> allLists(StandInServer s, String name) {
        List<List<JsonObject>> out = new ArrayList<>();
        for (String uid : new ArrayList<>(s.lists.keySet())) out.add(s.list(uid, name));
        return out;
    }

    private static JsonObject find(StandInServer s, String name, String duid, String what) {
        for (List<JsonObject> l : allLists(s, name)) for (JsonObject o : l) if (duid.equals(J.s(o, "duid"))) return o;
        throw new StandInServer.Fail(404, "no such " + what);
    }

    private static JsonObject fence(StandInServer s, String duid) {
        return find(s, "fence", duid, "fence");
    }

    private static JsonObject memo(StandInServer s, String duid) {
        return find(s, "memo", duid, "memo");
    }

    // ---------------------------------------------------------------- chat

    /** Everyone in a watch's group: the wearer, users with the watch in their list, and users who added the wearer. */
    private static List<String> groupMembers(StandInServer s, JsonObject dev) {
        List<String> out = new ArrayList<>();
        String imei = J.s(dev, "imei"), wearer = J.s(dev, "wearer");
        if (wearer != null) out.add(wearer);
        for (String uid : s.users.keySet()) {
            if (out.contains(uid)) continue;
            boolean in = false;
            for (JsonObject d : s.list(uid, "devices")) in |= imei.equals(J.s(d, "imei"));
            for (JsonObject f : s.list(uid, "family")) in |= wearer != null && wearer.equals(J.s(f, "familyUserId"));
            if (in) out.add(uid);
        }
        return out;
    }

    private static JsonObject group(StandInServer s, String groupId) {
        for (JsonObject dev : s.devices.values()) if (groupId.equals(J.s(dev, "duid")) || groupId.equals(J.s(dev, "imei"))) return dev;
        throw new StandInServer.Fail(404, "no such chat group");
    }

    private static JsonObject groupView(StandInServer s, JsonObject dev, String uid) {
        JsonObject cat = catalogueView(s, dev);
        JsonArray chat = J.ja(dev, "chat");
        JsonObject last = chat.size() == 0 ? null : chat.get(chat.size() - 1).getAsJsonObject();
        String wearer = J.s(dev, "wearer"), name = J.s(dev, "groupName");
        for (JsonObject f : s.list(uid, "family")) if (name == null && wearer != null && wearer.equals(J.s(f, "familyUserId"))) name = J.s(f, "nickName");
        if (name == null || name.isEmpty()) name = J.s(s.users.get(wearer), "nickName", "");
        if (name.isEmpty()) name = J.s(cat, "deviceName", J.s(dev, "imei"));
        return J.o("groupId", J.s(dev, "duid"), "duid", J.s(dev, "duid"), "imei", J.s(dev, "imei"), "name", name, "icon", null,
                "isTop", J.i(dev.getAsJsonObject("tops"), uid, 0), "peopleNum", groupMembers(s, dev).size(),
                "deviceModel", J.s(cat, "deviceModel"), "product", J.s(cat, "product"),
                "unReadNum", Math.max(0, chat.size() - J.i(dev.getAsJsonObject("read"), uid, 0)),
                "lastMessage", last == null ? null : J.s(last, "originText", J.s(last, "content")), "lastTime", last == null ? null : J.s(last, "createTime"));
    }

    private static void chat(StandInServer s, JsonObject dev, String uid, int type, String content, String originText, String amrUrl, long lengthMs) {
        JsonObject u = s.users.get(uid);
        dev.getAsJsonArray("chat").add(J.o("pid", s.pid(), "duid", s.duid(), "groupId", J.s(dev, "duid"), "uid", uid,
                "userName", J.s(u, "nickName", J.s(u, "userName")), "avatar", J.s(u, "avatar"), "msgType", type, "content", content,
                "originText", originText, "amrOssUrl", amrUrl, "length", lengthMs, "createTime", J.fmt(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")));
        dev.getAsJsonObject("read").addProperty(uid, J.ja(dev, "chat").size());
    }
}
