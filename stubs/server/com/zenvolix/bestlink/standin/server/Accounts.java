// Part of the stand-in back-end server (see StandInServer): sign-in and accounts (phone + SMS code, e-mail +
// password or mail code, WeChat / Google / Facebook ids), tokens, profile and basic info, alert config,
// relatives and care notifications, membership (VIP) and payment orders. WeChat: a stand-in has no WeChat to
// ask, so the auth code the app passes is taken as the user's openId.
package com.zenvolix.bestlink.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

final class Accounts {
    private Accounts() {}

    /** Profile keys a member's profile update may set. */
    private static final String[] PROFILE_KEYS = {"userName", "nickName", "avatar", "sex", "birthday", "height", "weight", "m62",
            "idCard", "address", "county", "countyName", "pro", "proName", "city", "cityName"};

    static void install(StandInServer s) {
        // ---- codes a user receives outside the app (kept for tests: lastSmsCode / lastMailCode)
        StandInServer.Handler sms = r -> {
            s.smsCodes.put(r.need("phone"), s.code(r.need("phone")));
            return null;
        };
        StandInServer.Handler mail = r -> {
            s.mailCodes.put(r.need("email"), s.code(r.need("email")));
            return "ok";
        };
        s.pub("/user/login/sendSmsCode", sms);
        s.pub("/user/login/sendMailCode", mail);
        s.on("/family/sendSmsCode", sms);
        s.on("/family/sendMailCode", mail);
        s.pub("/user/login/mailCodeVerify", r -> {
            checkCode(s.mailCodes, r.need("email"), r.s("verifyCode"), false);
            return "ok";
        });
        s.pub("/user/login/smsCodeVerify", r -> {
            checkCode(s.smsCodes, r.need("phone"), r.member("smsVerifyCode", "verifyCode", "code"), false);
            return "ok";
        });

        // ---- sign-up / sign-in / sign-out
        s.pub("/user/login/register", r -> register(s, r));
        s.pub("/user/login/login", r -> login(s, r));
        s.pub("/user/login/logout", r -> {
            if (r.token != null) s.tokens.remove(r.token);
            return null;
        });
        s.pub("/user/login/resetPwd", r -> {
            String email = r.need("email");
            checkCode(s.mailCodes, email, r.s("verifyCode"), true);
            String uid = s.logins.get("email:" + email);
            if (uid == null) throw new StandInServer.Fail(404, "no account with this e-mail");
            s.passwords.put(uid, r.need("password"));
            return "ok";
        });
        s.on("/user/login/resetPhoneorEmail", r -> {
            String uid = r.member("uid");
            JsonObject u = s.user(uid);
            for (String kind : new String[]{"email", "phone"}) {
                String v = r.s(kind);
                if (v == null || v.isEmpty()) continue;
                // The app sends the same mail code on to /user/login/resetPwd, so that one is not used up here.
                checkCode("email".equals(kind) ? s.mailCodes : s.smsCodes, v, r.member("code", "verifyCode"), !"email".equals(kind));
                String other = s.logins.get(kind + ":" + v);
                if (other != null && !other.equals(uid)) throw new StandInServer.Fail(409, kind + " already in use");
                s.logins.remove(kind + ":" + J.s(u, kind));
                s.logins.put(kind + ":" + v, uid);
                u.addProperty(kind, v);
            }
            return "ok";
        });
        s.pub("/user/login/getWxInfo", r -> {
            String openId = r.need("code");
            String uid = s.logins.get("wx:" + openId);
            JsonObject u = uid == null ? null : s.users.get(uid);
            return J.o("openId", openId, "register", uid != null, "nickName", J.s(u, "nickName"), "avatar", J.s(u, "avatar"),
                    "sessionKey", null);
        });
        s.on("/user/login/getNameRandom", r -> "user" + (1000 + s.random.nextInt(9000)));
        s.on("/user/login/getUserAccountInfo", r -> {
            String uid = r.member("uid");
            JsonObject u = s.user(uid);
            return J.o("uid", uid, "phone", J.s(u, "phone"), "email", J.s(u, "email"), "hasPassword", s.passwords.containsKey(uid),
                    "wxBound", bound(s, "wx:", uid), "googleBound", bound(s, "google:", uid), "facebookBound", bound(s, "fb:", uid));
        });

        // ---- profile
        s.on("/admin/user/getByUid", r -> view(s, r.member("uid"), r));
        s.on("/family/getFmBasic", r -> memberDetail(s, r));
        s.on("/family/updateFmBasic", r -> {
            JsonObject u = s.user(r.member("familyUserId", "uid"));
            for (String k : PROFILE_KEYS) if (r.p.has(k)) u.add(k, r.p.get(k));
            return null;
        });
        s.on("/user/info/getBasic", r -> basic(s, r.member("uid")));
        s.on("/user/info/updateBasic", r -> {
            JsonObject u = s.user(r.member("uid"));
            J.merge(u, r.p, "uid", "token", "phone", "email");
            for (String k : new String[]{"stepTarget", "sleepTarget", "calorieTarget", "distanceTarget"})
                if (r.p.has(k)) u.addProperty("targetFlag", 1);
            return null;
        });

        // ---- alert config (switches and limits), per member; the config read also carries the 4G watch settings
        s.on("/user/config/query", r -> {
            String uid = r.member("uid");
            JsonObject out = J.copy(alertConfig(s, uid));
            JsonObject dev = Devices.wornBy(s, uid);
            if (dev != null) J.merge(out, Devices.settingsView(dev));
            return out;
        });
        s.on("/user/config/update", r -> {
            J.merge(alertConfig(s, r.member("uid")), r.p, "uid", "createUserUid");
            return null;
        });

        // ---- relatives
        s.on("/family/getFms", r -> {
            String main = r.member("mainUserId");
            List<JsonObject> out = new ArrayList<>();
            out.add(relativeRow(s, r, J.o("familyUserId", main, "orders", 0), main));
            for (JsonObject f : s.list(main, "family")) out.add(relativeRow(s, r, f, J.s(f, "familyUserId")));
            return out;
        });
        s.on("/family/bind", r -> bindRelative(s, r));
        s.on("/family/bindDevice", r -> {
            String imei = r.need("imei");
            JsonObject f = bindRelative(s, r);
            Devices.bindWearer(s, imei, J.s(f, "familyUserId"), r.p);
            return null;
        });
        s.on("/family/updateFmRelation", r -> {
            J.merge(family(s, r.member("mainUserId"), r.need("familyUserId")), r.p, "mainUserId", "familyUserId");
            return null;
        });
        s.on("/family/unbind", r -> {
            String fam = r.need("familyUserId");
            s.list(r.member("mainUserId"), "family").removeIf(f -> fam.equals(J.s(f, "familyUserId")));
            return null;
        });
        s.on("/family/careNotify", r -> {
            // Switching to a relative's data tells that relative someone cares: a care notification for them.
            String main = r.member("mainUserId"), fam = r.need("familyUserId");
            if (fam.equals(main) || !s.users.containsKey(fam)) return null;
            JsonObject f = family(s, main, fam);
            String who = J.s(s.user(main), "nickName", "");
            Content.sysMessage(s, fam, r.en() ? "Care" : "关怀提醒",
                    (r.en() ? who + " viewed your health data" : who + " 查看了你的健康数据"), J.o("pushType", 0, "stringParam1", main));
            f.addProperty("lastCareTime", System.currentTimeMillis());
            return null;
        });

        // ---- membership, payment; stays "not a member" / "unpaid" unless a test set it
        s.on("/user/info/get/vip/info/", r -> vipInfo(s, r.tail.isEmpty() ? r.uid : r.tail));
        s.on("/vip/device/switch/friends/", r -> {
            String main = r.tail.isEmpty() ? r.uid : r.tail;
            List<JsonObject> out = new ArrayList<>();
            List<JsonObject> rows = new ArrayList<>();
            rows.add(J.o("familyUserId", main));
            rows.addAll(s.list(main, "family"));
            for (JsonObject f : rows) {
                String uid = J.s(f, "familyUserId");
                JsonObject u = s.users.get(uid), v = vipInfo(s, uid);
                if (u == null) continue;
                out.add(J.o("uid", uid, "userName", J.s(u, "userName"), "nickName", J.s(f, "nickName", J.s(u, "nickName")),
                        "relation", J.s(f, "relation"), "avatar", J.s(u, "avatar"), "vipState", v.get("vipState"),
                        "vipType", v.get("vipType"), "effectiveDate", v.get("effectiveDate")));
            }
            return out;
        });
        s.on("/vip/device/memberActivation", r -> {
            throw new StandInServer.Fail(402, "no free membership for this account");
        });
        s.on("/doctor/bind", r -> {
            String duid = r.need("duid");
            for (JsonObject d : s.content("doctors", null)) {
                if (duid.equals(J.s(d, "duid"))) {
                    s.user(r.member("uid")).addProperty("doctorDuid", duid);
                    return true;
                }
            }
            return false;
        });
        s.on("/doctor/cancel/bind/", r -> {
            s.user(r.tail.isEmpty() ? r.member("uid") : r.tail).remove("doctorDuid");
            return null;
        });
        s.on("/wxpay/appPay", r -> {
            // An order to pay; it stays unpaid (no payment notice ever reaches this server).
            String prepay = "wx" + s.duid();
            long ts = System.currentTimeMillis() / 1000;
            JsonObject order = J.o("prepayId", prepay, "payType", r.s("payType"), "jsonStr", r.s("jsonStr"), "paid", false, "createTime", ts);
            s.list(r.uid, "orders").add(order);
            // The sign here is a lowercase MD5 of appid, prepayId, nonce and timestamp joined with
            // no separator and no key; WeChat Pay instead signs every request field, including
            // partnerId and package, as name=value pairs sorted by name, then appends the
            // merchant's API key.
            String appid = java.util.Objects.toString(s.config("wxAppId"), ""), nonce = s.duid().substring(0, 16);
            return J.o("partnerId", java.util.Objects.toString(s.config("wxPartnerId"), ""), "prepayId", prepay, "packageValue", "Sign=WXPay",
                    "nonceStr", nonce, "timestamp", ts, "sign", md5(appid + prepay + nonce + ts), "appid", appid);
        });
    }

    // ---------------------------------------------------------------- sign-in

    private static void checkCode(java.util.Map<String, String> codes, String to, String code, boolean consume) {
        String expected = codes.get(to);
        if (expected == null || code == null || !expected.equals(code.trim())) throw new StandInServer.Fail(400, "wrong verification code");
        if (consume) codes.remove(to);
    }

    private static Object register(StandInServer s, StandInServer.Req r) {
        int type = J.i(r.p, "loginType", 0);
        String uid;
        switch (type) {
            case 2: {
                String phone = r.need("phone");
                checkCode(s.smsCodes, phone, r.s("smsVerifyCode"), true);
                uid = s.logins.get("phone:" + phone);
                if (uid == null) uid = J.s(newUser(s, J.o("phone", phone)), "uid");
                String wx = r.s("wxOpenId");
                if (wx != null && !wx.isEmpty()) s.logins.put("wx:" + wx, uid);
                fillEmpty(s.user(uid), r.p, "userName", "nickName", "avatar");
                break;
            }
            case 7: {
                String email = r.need("email");
                checkCode(s.mailCodes, email, r.s("verifyCode"), true);
                uid = s.logins.get("email:" + email);
                if (uid == null) uid = J.s(newUser(s, J.o("email", email)), "uid");
                s.passwords.put(uid, r.need("password"));
                break;
            }
            case 8:
            case 9: {
                String key = (type == 8 ? "google:" : "fb:") + r.need(type == 8 ? "gmailUserId" : "facebookUserId");
                uid = s.logins.get(key);
                if (uid == null) {
                    JsonObject p = J.copy(r.p);
                    if (J.has(p, "nickname")) p.add("nickName", p.get("nickname"));
                    String email = J.s(p, "email"), phone = J.s(p, "phone");
                    if (email != null && s.logins.containsKey("email:" + email)) p.remove("email");
                    if (phone != null && s.logins.containsKey("phone:" + phone)) p.remove("phone");
                    uid = J.s(newUser(s, p), "uid");
                    s.logins.put(key, uid);
                }
                break;
            }
            default:
                throw new StandInServer.Fail(400, "unsupported loginType " + type);
        }
        return signIn(s, uid, r);
    }

    private static Object login(StandInServer s, StandInServer.Req r) {
        int type = J.i(r.p, "loginType", 0);
        String uid;
        if (type == 3) {
            uid = s.logins.get("wx:" + r.member("wxOpenId", "code"));
            if (uid == null) throw new StandInServer.Fail(404, "WeChat account not registered");
        } else {
            String email = r.s("email"), phone = r.s("phone");
            uid = email != null ? s.logins.get("email:" + email) : phone != null ? s.logins.get("phone:" + phone) : null;
            String pw = uid == null ? null : s.passwords.get(uid);
            if (pw == null || !pw.equals(r.s("password"))) throw new StandInServer.Fail(400, "wrong account or password");
        }
        return signIn(s, uid, r);
    }

    private static JsonObject signIn(StandInServer s, String uid, StandInServer.Req r) {
        String token = UUID.randomUUID().toString().replace("-", "");
        s.tokens.put(token, uid);
        JsonObject u = view(s, uid, r);
        u.addProperty("token", token);
        return u;
    }

    private static void fillEmpty(JsonObject u, JsonObject p, String... keys) {
        for (String k : keys) {
            String v = J.s(p, k);
            if (v != null && !v.isEmpty() && J.s(u, k, "").isEmpty()) u.addProperty(k, v);
        }
    }

    private static boolean bound(StandInServer s, String prefix, String uid) {
        for (java.util.Map.Entry<String, String> e : s.logins.entrySet())
            if (e.getKey().startsWith(prefix) && e.getValue().equals(uid)) return true;
        return false;
    }

    /** Creates an account from profile fields (phone / email / wxOpenId / gmailUserId / facebookUserId index it). */
    static JsonObject newUser(StandInServer s, JsonObject p) {
        String uid = J.s(p, "uid", String.valueOf(s.pid()));
        JsonObject u = J.o("uid", uid, "userName", null, "nickName", "", "avatar", null, "phone", null, "email", null, "sex", 0,
                "birthday", "", "height", 0.0, "weight", 0.0, "m62", 0.0, "stepTarget", null, "sleepTarget", null,
                "calorieTarget", null, "distanceTarget", null, "targetFlag", 0, "idCard", null, "relation", null);
        J.merge(u, p, "password", "wxOpenId", "gmailUserId", "facebookUserId", "nickname", "token", "loginType");
        u.addProperty("createTime", System.currentTimeMillis());
        s.users.put(uid, u);
        if (J.has(u, "phone")) s.logins.put("phone:" + J.s(u, "phone"), uid);
        if (J.has(u, "email")) s.logins.put("email:" + J.s(u, "email"), uid);
        if (J.has(p, "wxOpenId")) s.logins.put("wx:" + J.s(p, "wxOpenId"), uid);
        if (J.has(p, "gmailUserId")) s.logins.put("google:" + J.s(p, "gmailUserId"), uid);
        if (J.has(p, "facebookUserId")) s.logins.put("fb:" + J.s(p, "facebookUserId"), uid);
        return u;
    }

    /** A User as the app reads it: profile plus age and genderStr (sex 1 = male). */
    static JsonObject view(StandInServer s, String uid, StandInServer.Req r) {
        JsonObject u = J.copy(s.user(uid));
        u.remove("createTime");
        u.addProperty("age", J.age(J.s(u, "birthday")));
        boolean male = J.i(u, "sex", 0) == 1;
        u.addProperty("genderStr", r.en() ? (male ? "Male" : "Female") : (male ? "男" : "女"));
        return u;
    }

    static JsonObject basic(StandInServer s, String uid) {
        JsonObject u = s.user(uid), out = J.o("uid", uid);
        for (String k : new String[]{"stepTarget", "sleepTarget", "calorieTarget", "distanceTarget", "targetFlag", "weight", "height", "m62",
                "county", "countyName", "pro", "proName", "city", "cityName"}) out.add(k, J.t(u.get(k)));
        return out;
    }

    /** Alert switches and limits of a member; limits start at the app's own reference values. */
    static JsonObject alertConfig(StandInServer s, String uid) {
        List<JsonObject> l = s.list(uid, "alertConfig");
        if (l.isEmpty()) {
            l.add(J.o("uid", uid, "heartSwitch", 0, "twSwitch", 0, "spo2Switch", 0, "bpSwitch", 0, "fenceSwitch", 0, "fallDown", 0,
                    "sportSwitch", 0, "heartMax", Measures.HR_MAX, "heartMin", Measures.HR_MIN, "twMax", Measures.TW_MAX,
                    "twMin", Measures.TW_MIN, "spo2Min", Measures.SPO2_MIN, "sbpMax", Measures.SBP_MAX));
        }
        return l.get(0);
    }

    // ---------------------------------------------------------------- relatives

    static JsonObject family(StandInServer s, String main, String fam) {
        for (JsonObject f : s.list(main, "family")) if (fam.equals(J.s(f, "familyUserId"))) return f;
        throw new StandInServer.Fail(404, "not a relative of this user");
    }

    /** Members whose data a user may see: the user and the relatives they added. */
    static List<String> members(StandInServer s, String main) {
        List<String> out = new ArrayList<>();
        out.add(main);
        for (JsonObject f : s.list(main, "family")) out.add(J.s(f, "familyUserId"));
        return out;
    }

    private static JsonObject relativeRow(StandInServer s, StandInServer.Req r, JsonObject f, String uid) {
        JsonObject u = s.users.get(uid);
        JsonArray risks = new JsonArray();
        for (String k : Measures.riskList(s, uid, r)) risks.add(k);
        return J.o("familyUserId", uid, "nickName", J.s(f, "nickName", J.s(u, "nickName")), "relation", J.s(f, "relation"),
                "avatar", J.s(u, "avatar"), "userName", J.s(u, "userName"), "orders", J.i(f, "orders", 0), "riskList", risks);
    }

    /** Verifies the code sent to the relative's phone or e-mail and adds them (a new account if none) to the main user's relatives. */
    private static JsonObject bindRelative(StandInServer s, StandInServer.Req r) {
        String main = r.member("mainUserId"), phone = r.s("phone"), email = r.s("email");
        boolean byPhone = phone != null && !phone.isEmpty();
        if (!byPhone && (email == null || email.isEmpty())) throw new StandInServer.Fail(400, "missing phone or email");
        checkCode(byPhone ? s.smsCodes : s.mailCodes, byPhone ? phone : email, r.s("code"), true);
        String key = byPhone ? "phone:" + phone : "email:" + email;
        String fam = s.logins.get(key);
        if (fam == null) fam = J.s(newUser(s, byPhone ? J.o("phone", phone) : J.o("email", email)), "uid");
        if (fam.equals(main)) throw new StandInServer.Fail(400, "cannot add yourself");
        JsonObject f = null;
        for (JsonObject x : s.list(main, "family")) if (fam.equals(J.s(x, "familyUserId"))) f = x;
        if (f == null) {
            f = J.o("familyUserId", fam, "isFollow", 0, "careSwitch", 0, "careStartTime", null, "careEndTime", null,
                    "heartSwitch", 0, "twSwitch", 0, "spo2Switch", 0, "bpSwitch", 0, "fenceSwitch", 0, "createTime", System.currentTimeMillis());
            s.list(main, "family").add(f);
        }
        for (String k : new String[]{"nickName", "relation", "orders"}) if (r.p.has(k)) f.add(k, r.p.get(k));
        return f;
    }

    /** /family/getFmBasic: the member's User fields, plus, for a relative, the relation settings, alert switches and worn device. */
    private static JsonObject memberDetail(StandInServer s, StandInServer.Req r) {
        String main = r.member("mainUserId"), fam = r.member("familyUserId");
        JsonObject out = view(s, fam, r);
        JsonObject cfg = alertConfig(s, fam);
        J.merge(out, cfg, "uid");
        if (!fam.equals(main)) {
            JsonObject f = family(s, main, fam);
            J.merge(out, f, "familyUserId", "nickName", "createTime");
            out.addProperty("relation", J.s(f, "relation"));
        }
        JsonObject dev = Devices.wornBy(s, fam);
        out.add("deviceInfo", dev == null ? null : Devices.catalogueView(s, dev));
        out.addProperty("imei", dev == null ? null : J.s(dev, "imei"));
        out.addProperty("online", dev == null ? 0 : J.i(dev, "online", 0));
        String wearing = dev == null ? null : J.s(dev, "wearing");
        out.addProperty("wearStateStr", wearing == null ? null : Boolean.parseBoolean(wearing)
                ? (r.en() ? "Wearing" : "佩戴中") : (r.en() ? "Not worn" : "未佩戴"));
        return out;
    }

    // ---------------------------------------------------------------- membership

    static JsonObject vipInfo(StandInServer s, String uid) {
        JsonObject u = s.user(uid);
        boolean device = false;
        for (JsonObject d : s.list(uid, "devices")) device |= J.i(d, "state", 0) == 1;
        Double price = null;
        try {
            price = s.config("ecgPrice") == null ? null : Double.valueOf(s.config("ecgPrice"));
        } catch (NumberFormatException ignored) {
        }
        JsonObject doctor = null;
        for (JsonObject d : s.content("doctors", null)) if (J.s(d, "duid", "").equals(J.s(u, "doctorDuid"))) doctor = d;
        JsonObject v = J.o("vipDuid", null, "vipType", null, "userName", J.s(u, "userName", ""), "vipState", 0, "effectiveDate", null,
                "repostMonthNumber", 0, "repostInterpretNumber", 0, "ecgNumber", 0, "ecgPrice", price, "isBindingDevice", device,
                "isRegisterWithOneYear", System.currentTimeMillis() - J.l(u, "createTime", 0) < 365 * J.DAY,
                "hasBindDoctor", doctor != null, "hospitalName", J.s(doctor, "hospitalName"), "departmentName", J.s(doctor, "departmentName"),
                "deptId", J.l(doctor, "deptId", 0), "doctorAvatar", J.s(doctor, "doctorAvatar"), "doctorName", J.s(doctor, "doctorName"),
                "doctorTechnical", J.s(doctor, "doctorTechnical"));
        JsonObject set = s.vip.get(uid);
        if (set != null) {
            J.merge(v, set);
            long until = J.l(set, "effectiveDate", Long.MAX_VALUE);
            if (until < System.currentTimeMillis()) v.addProperty("vipState", 2);
        }
        return v;
    }

    /** Uses one unit of a member's paid quota (ecgNumber, repostInterpretNumber), if a test gave any. */
    static boolean useQuota(StandInServer s, String uid, String key) {
        JsonObject set = s.vip.get(uid);
        if (set == null || J.i(set, key, 0) <= 0 || J.i(vipInfo(s, uid), "vipState", 0) != 1) return false;
        set.addProperty(key, J.i(set, key, 0) - 1);
        return true;
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void removeWhere(List<JsonObject> l, String key, JsonArray values) {
        List<String> vals = J.strings(values);
        for (Iterator<JsonObject> it = l.iterator(); it.hasNext(); ) if (vals.contains(J.s(it.next(), key))) it.remove();
    }
}
