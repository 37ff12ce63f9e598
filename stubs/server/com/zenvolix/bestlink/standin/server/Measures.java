// Part of the stand-in back-end server (see StandInServer): measurements uploaded (single, batch, sport
// records) and everything read back from them: daily / weekly / monthly / yearly packs and summaries, dates
// with data, blood sugar, HbA1c, ECG, PPG, HRV, sport records, home and module cards, risk assessments and
// CVD results. Every grade is computed from the stored values by these stated rules, with the ranges of the
// app's own reference values (UserConfigMMKV): heart rate 60-100, systolic <= 120 and diastolic >= 60,
// SpO2 >= 95, temperature 36.0-37.2, sleep 6-10 h, blood sugar 4.4-6.1 fasting / 4.4-7.8 after a meal /
// 4.4-10 before a meal or random, BMI 18.5-25. Where the app has none: HbA1c 4.0-6.0 %. A category's risk
// over a span is NONE without readings, NORMAL when all are in range, else LOW / MIDDLE / HIGH when under a
// third / under two thirds / the rest of its readings are out of range.
package com.zenvolix.bestlink.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Measures {
    private Measures() {}

    static final double HR_MIN = 60, HR_MAX = 100, SBP_MAX = 120, DBP_MIN = 60, SPO2_MIN = 95, TW_MIN = 36.0, TW_MAX = 37.2,
            SLEEP_MIN = 21600, SLEEP_MAX = 36000, BMI_MIN = 18.5, BMI_MAX = 25, GHB_MIN = 4.0, GHB_MAX = 6.0;
    /** Blood sugar ranges by timePeriod 1 fasting, 2 after a meal, 3 before a meal, 4 random. */
    private static final double[][] BS = {{4.4, 6.1}, {4.4, 7.8}, {4.4, 10.0}, {4.4, 10.0}};
    /** Home card types and the measurement type behind each, in the default order. */
    private static final String[][] CARDS = {{"Heart", "heart_rate", "Heart rate", "心率"}, {"BloodPressure", "bp", "Blood pressure", "血压"},
            {"BloodSugar", "bs", "Blood sugar", "血糖"}, {"Sleep", "sleep_standard", "Sleep", "睡眠"}, {"SpO2", "spo2", "Blood oxygen", "血氧"},
            {"Temperature", "tw", "Temperature", "体温"}, {"Exercise", "sport", "Exercise", "运动"}};
    /** Items of the module measure boxes: item type, measurement type, English and Chinese name. */
    private static final String[][] ITEMS = {{"heart_rate", "heart_rate", "Heart rate", "心率"}, {"heart_hrv", "heart_hrv", "HRV", "心率变异性"},
            {"heart_ecg", "heart_ecg", "ECG", "心电"}, {"heart_ppg", "heart_ppg", "PPG", "PPG"}, {"bp_sbp", "bp", "Systolic", "收缩压"},
            {"bp_dbp", "bp", "Diastolic", "舒张压"}, {"sleep", "sleep_standard", "Sleep", "睡眠"}, {"sleep_gesture", "sleep_gesture", "Sleep posture", "睡眠姿态"},
            {"sleep_spo2", "spo2", "Sleep SpO2", "睡眠血氧"}, {"sleep_apnea", "sleep_apnea", "Apnea", "呼吸暂停"}, {"sleep_hypoxia", "sleep_hypoxia", "Hypoxia", "缺氧"},
            {"sleep_respiratory", "respiratory", "Respiratory rate", "呼吸率"}, {"cardiac_load", "cardiac_load", "Cardiac load", "心脏负荷"},
            {"sport_step", "sport", "Steps", "步数"}, {"sport_distance", "sport", "Distance", "距离"}, {"sport_duration", "sport_single", "Duration", "时长"}};
    private static final String[] MODULE_ITEMS_HEART = {"heart_rate", "heart_hrv", "heart_ecg", "heart_ppg"};
    /** The app's HeartGradeEnum, gradeCode -> name: ECG ecgResult and PPG gradeCode are the codes, ECG statistics and filter the names. */
    private static final Map<Integer, String> HEART_GRADES = new LinkedHashMap<>();

    static {
        Object[] g = {0, "NORMAL", 1, "SINUS_RHYTHM", 2, "HIGH_RATE", 3, "LOW_RATE", 4, "IRREGULAR", 5, "NOISE", 6, "UNCERTAINTY",
                7, "ARRHYTHMIA", 8, "SUPRAVENTRICULAR_PREMATURE_BEATS", 10, "PREMATURE_BEATS_HIGH", 11, "PREMATURE_BEATS_MED",
                12, "PREMATURE_BEATS_LOW", 20, "ATRIAL_PREMATURE_BEATS", 21, "ATRIAL_PREMATURE_BEATS_HIGH", 22, "ATRIAL_PREMATURE_BEATS_MED",
                23, "ATRIAL_PREMATURE_BEATS_LOW", 30, "AF", 31, "AF_HIGH", 32, "AF_SUSPECT", 40, "VENTRICULAR_PREMATURE_BEATS",
                41, "VENTRICULAR_PREMATURE_BEATS_HIGH", 42, "VENTRICULAR_PREMATURE_BEATS_MED", 43, "VENTRICULAR_PREMATURE_BEATS_LOW"};
        for (int k = 0; k < g.length; k += 2) HEART_GRADES.put((Integer) g[k], (String) g[k + 1]);
    }

    static void install(StandInServer s) {
        // ---- uploads
        s.on("/measure/upload", r -> {
            String type = J.s(r.p, "measureItemType", J.s(r.p, "type"));
            if (type == null) throw new StandInServer.Fail(400, "missing measureItemType");
            JsonObject m = store(s, r.member("uid", "userId", "kidMember"), r.p, type, J.s(r.p, "series"));
            return J.o("duid", J.s(m, "duid"));
        });
        s.on("/measure/uploadBatch", r -> {
            String uid = r.member("uid"), type = r.need("measureItemType");
            int n = 0;
            for (JsonElement e : J.ja(r.p, "measureDataList")) {
                if (!e.isJsonObject()) continue;
                JsonObject m = e.getAsJsonObject();
                store(s, J.s(m, "kidMember", uid), m, J.s(m, "measureItemType", type), J.s(r.p, "series"));
                n++;
            }
            return J.o("count", n);
        });
        s.on("/bs/upload", r -> J.o("duid", J.s(store(s, r.member("uid"), r.p, "bs", null), "duid")));
        s.on("/hemog/add", r -> J.o("duid", J.s(store(s, r.member("uid"), r.p, "ghb", null), "duid")));
        s.on("/bp/calibration/data", r -> {
            s.list(r.member("uid"), "bpCalibration").add(J.merge(J.o("time", System.currentTimeMillis()), r.p));
            return null;
        });
        s.on("/sport/data/batch/upload/single", r -> {
            JsonArray a = r.arr != null ? r.arr : new JsonArray();
            for (JsonElement e : a) if (e.isJsonObject()) sportSingle(s, e.getAsJsonObject(), r.uid);
            return J.o("count", a.size());
        });

        // ---- read-backs of measurements
        s.on("/measure/getDaily", r -> pack(s, r, "day"));
        s.on("/measure/getWeekly", r -> pack(s, r, "week"));
        s.on("/measure/getMonthly", r -> pack(s, r, "month"));
        s.on("/measure/getYearly", r -> pack(s, r, "year"));
        s.on("/measure/hasMeasured", r -> !s.list(r.member("uid"), "m:" + type(r.need("measureItemType"))).isEmpty());
        s.on("/measure/hasMeasuredDate", r -> {
            long[] month = J.period("month", J.time(r.s("date"), System.currentTimeMillis()));
            Map<String, JsonObject> days = new LinkedHashMap<>();
            String type = type(r.need("measureItemType"));
            for (JsonObject m : records(s, r.member("uid"), type)) {
                long day = J.l(m, "day", 0);
                if (day >= month[0] && day < month[1]) days.put(J.fmt(day, "yyyyMMdd"), J.o("recordDate", J.fmt(day, "yyyyMMdd")));
            }
            return new ArrayList<>(days.values());
        });

        // ---- blood sugar and HbA1c
        s.on("/bs/getTimeRange", r -> {
            int period = J.i(r.p, "timePeriod", 0);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject m : span(s, r.member("uid"), "bs", J.l(r.p, "minTime", 0), J.l(r.p, "maxTime", Long.MAX_VALUE) + 1))
                if (period == 0 || J.i(m, "timePeriod", 4) == period) out.add(bsView(m));
            return J.sortDesc(out, "recordTime");
        });
        s.on("/bs/countBsGradebyWeek", r -> bsStatistics(s, r, "week"));
        s.on("/bs/countBsGradebyMonth", r -> bsStatistics(s, r, "month"));
        s.on("/bs/countBsGradebyYear", r -> bsStatistics(s, r, "year"));
        s.on("/bs/monitor", r -> {
            String uid = r.member("uid");
            List<JsonObject> all = J.sortDesc(records(s, uid, "bs"), "recordTime");
            if (all.isEmpty()) return null;
            JsonObject[] last = new JsonObject[5];
            JsonArray last30 = new JsonArray();
            for (JsonObject m : all) {
                int p = J.i(m, "timePeriod", 4);
                if (p >= 1 && p <= 4 && last[p] == null) last[p] = bsView(m);
                if (last30.size() < 30) last30.add(bsView(m));
            }
            return J.o("fastBs", last[1], "afterBs", last[2], "frontBs", last[3], "randomBs", last[4],
                    "fastGoal", BS[0][0] + "-" + BS[0][1], "afterGoal", BS[1][0] + "-" + BS[1][1],
                    "lastTime", all.isEmpty() ? 0 : J.l(all.get(0), "recordTime", 0), "last30BloodSugars", last30,
                    "result", all.isEmpty() ? null : gradeText(r, all.subList(0, Math.min(30, all.size())), "bs"));
        });
        s.on("/hemog/selectLast", r -> {
            List<JsonObject> all = J.sortDesc(records(s, r.member("uid"), "ghb"), "recordTime");
            return all.isEmpty() ? null : ghbView(all.get(0));
        });
        s.on("/hemog/selectHistory", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject m : J.sortDesc(records(s, r.member("uid"), "ghb"), "recordTime")) out.add(ghbView(m));
            return out;
        });
        s.on("/hemog/year/statistics", r -> {
            long[] y = J.period("year", J.time(r.s("date"), System.currentTimeMillis()));
            List<JsonObject> items = new ArrayList<>();
            int hi = 0, lo = 0, ok = 0;
            JsonObject max = null, min = null;
            for (JsonObject m : span(s, r.member("uid"), "ghb", y[0], y[1])) {
                JsonObject v = ghbView(m);
                items.add(v);
                int st = J.i(v, "catedProteinStatus", 0);
                if (st == 2) hi++;
                else if (st == 0) lo++;
                else ok++;
                if (max == null || J.d(v, "ghb", 0) > J.d(max, "ghb", 0)) max = v;
                if (min == null || J.d(v, "ghb", 0) < J.d(min, "ghb", 0)) min = v;
            }
            return J.o("catedHemogVoList", items, "highQuantity", hi, "lowQuantity", lo, "normalQuantity", ok,
                    "highestGhb", J.d(max, "ghb", 0), "highestGhbStatus", J.i(max, "catedProteinStatus", 1),
                    "lowestGhb", J.d(min, "ghb", 0), "lowestGhbStatus", J.i(min, "catedProteinStatus", 1));
        });

        // ---- ECG (a record's result stays locked unless a test unlocked it or gave the member an ECG quota)
        s.on("/measure/ecg/list", r -> {
            String uid = r.member("uid"), grade = r.s("heartGradeEnum");
            Integer code = heartCode(r.p, "heartGradeEnum");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject m : J.sortDesc(records(s, uid, "heart_ecg"), "recordTime"))
                if (grade == null || grade.isEmpty() || code != null && code == J.i(m, "grade", -1)) out.add(ecgView(s, uid, m));
            return J.page(out, r.p, "pid");
        });
        s.on("/measure/ecg/getOne", r -> ecgView(s, r.member("uid"), ecg(s, r.member("uid"), r.need("duid"))));
        s.on("/measure/ecg/getLatestOne", r -> {
            List<JsonObject> all = J.sortDesc(records(s, r.member("uid"), "heart_ecg"), "recordTime");
            return all.isEmpty() ? null : ecgView(s, r.member("uid"), all.get(0));
        });
        s.on("/measure/ecg/getStatistic", r -> {
            JsonObject map = new JsonObject();
            List<JsonObject> all = records(s, r.member("uid"), "heart_ecg");
            for (JsonObject m : all) {
                String name = HEART_GRADES.get(J.i(m, "grade", -1));
                if (name != null) map.addProperty(name, J.i(map, name, 0) + 1);
            }
            return J.o("totalCount", all.size(), "resultMap", map);
        });
        s.on("/measure/ecg/getHealthBox", r -> {
            JsonObject m = ecg(s, r.member("uid"), r.need("duid"));
            int code = J.i(m, "grade", 6);
            String g = HEART_GRADES.getOrDefault(code, String.valueOf(code));
            boolean ok = code == 0 || code == 1;
            JsonArray risks = new JsonArray();
            if (!ok) risks.add(g);
            return J.o("uid", r.member("uid"), "healthStatus", ok ? "NORMAL" : "MIDDLE", "riskList", risks,
                    "riskInterpret", (r.en() ? "ECG result: " : "心电结果：") + g + (J.has(m, "avgHeartRate") ? ", " + (int) J.d(m, "avgHeartRate", 0) + " bpm" : ""),
                    "riskAssessmentDate", J.dateTime(J.l(m, "recordTime", 0)), "messageBoxVo", null);
        });
        s.on("/measure/unlock/ecg/", r -> {
            String uid = r.uid;
            JsonObject m = null;
            for (String member : Accounts.members(s, r.uid)) {
                for (JsonObject x : records(s, member, "heart_ecg")) if (r.tail.equals(J.s(x, "duid"))) { m = x; uid = member; }
            }
            if (m == null) throw new StandInServer.Fail(404, "no such ECG record");
            if (!s.unlocked.contains(uid + ":" + r.tail)) {
                if (!Accounts.useQuota(s, uid, "ecgNumber")) throw new StandInServer.Fail(402, "ECG analysis not paid");
                s.unlocked.add(uid + ":" + r.tail);
            }
            return true;
        });

        // ---- PPG and HRV
        s.on("/heart/ppg/result/list", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject m : J.sortDesc(records(s, r.member("uid"), "heart_ppg"), "recordTime")) out.add(ppgView(m));
            return J.page(out, r.p, "assessTime");
        });
        s.on("/heart/ppg/result/count", r -> ppgCount(span(s, r.member("uid"), "heart_ppg", spanOf(r.s("dateType"))[0], Long.MAX_VALUE)));
        s.on("/heart/ppg/result/countV2", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (Map.Entry<Long, List<JsonObject>> e : byBucket(span(s, r.member("uid"), "heart_ppg", spanOf(r.s("dateType"))[0], Long.MAX_VALUE),
                    "YEAR".equals(r.s("dateType")) ? "month" : "day").entrySet()) {
                JsonObject c = ppgCount(e.getValue());
                double[] st = stats(e.getValue(), "avgHeart");
                J.merge(c, J.o("assessTime", e.getKey(), "groupTime", J.fmt(e.getKey(), "yyyy-MM-dd"), "minHr", st[1], "maxHr", st[2], "avgHeart", st[0]));
                out.add(c);
            }
            return out;
        });
        s.on("/ppg/ppg/datail", r -> {
            String g = r.need("groupId");
            for (JsonObject m : records(s, r.member("uid"), "heart_ppg")) if (g.equals(J.s(m, "odsGroup")) || g.equals(J.s(m, "duid"))) return ppgView(m);
            throw new StandInServer.Fail(404, "no such PPG record");
        });
        s.on("/ppg/ppg/hrv/list", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject m : span(s, r.member("uid"), "heart_hrv", J.l(r.p, "startTimestamp", 0), J.l(r.p, "endtTimestamp", Long.MAX_VALUE - 1) + 1))
                out.add(J.o("duid", J.s(m, "duid"), "avgHrv", J.d(m, "value1", 0), "assessTime", J.l(m, "recordTime", 0)));
            return out;
        });
        s.on("/ppg/ppg/hrv/count", r -> {
            List<JsonObject> out = new ArrayList<>();
            List<JsonObject> in = span(s, r.member("uid"), "heart_hrv", J.l(r.p, "startTimestamp", 0), J.l(r.p, "endtTimestamp", Long.MAX_VALUE - 1) + 1);
            for (Map.Entry<Long, List<JsonObject>> e : byBucket(in, "YEAR".equals(r.s("dateType")) ? "month" : "day").entrySet())
                out.add(J.o("avgHrv", J.round(stats(e.getValue(), "value1")[0], 1), "assessTime", e.getKey()));
            return out;
        });

        // ---- sport records
        for (String kind : new String[]{"day", "week", "month", "year"}) {
            s.on("/sport/data/sport/single/list/" + kind, r -> {
                long[] p = J.period(kind, J.time(r.s("date"), System.currentTimeMillis()));
                return J.page(J.sortDesc(span(s, r.member("uid"), "sport_single", p[0], p[1]), "recordTime"), r.p, "pid");
            });
        }
        s.on("/sport/data/sport/single/detail", r -> {
            JsonObject m = J.copy(sport(s, r.uid, r.need("duid")));
            m.remove("sportLocusList");
            m.remove("sportMinutes");
            m.add("sportResult", sportResult(s, m));
            return m;
        });
        s.on("/sport/data/sport/single/footprint", r -> J.ja(sport(s, r.uid, r.need("duid")), "sportLocusList"));
        s.on("/sport/data/minute/list", r -> J.ja(sport(s, r.uid, r.need("sportSingleDuid")), "sportMinutes"));
        s.on("/sport/data/user/week/target", r -> {
            String uid = r.member("uid");
            long[] w = J.period("week", J.time(r.s("date"), System.currentTimeMillis()));
            double secs = 0;
            for (JsonObject m : span(s, uid, "sport_single", w[0], w[1])) secs += J.d(m, "duration", 0);
            JsonObject u = s.user(uid);
            return J.o("sportDuration", (int) (secs / 60), "targetDuration", J.i(u, "durationTarget", 0));
        });

        // ---- home and module cards, assessments
        s.on("/user/home/getHealthCards", r -> cards(s, r));
        s.on("/user/home/getHealthCardsSummary", r -> cards(s, r));
        s.on("/user/home/rearrangeCards", r -> {
            String fam = r.member("familyUserId");
            List<JsonObject> cfg = s.list(fam, "cards");
            cfg.clear();
            for (JsonElement e : J.ja(r.p, "healthCardBodyList"))
                if (e.isJsonObject()) cfg.add(J.o("cardType", J.s(e.getAsJsonObject(), "cardType"), "orderNum", J.i(e.getAsJsonObject(), "orderNum", 0),
                        "visible", J.i(e.getAsJsonObject(), "visible", 1)));
            return null;
        });
        s.on("/user/home/getHealthBox", r -> healthBox(s, r, null));
        s.on("/user/module/getHealthBox", r -> healthBox(s, r, r.s("cardType")));
        s.on("/user/home/getMessageBox", r -> {
            List<JsonObject> msgs = messages(s, r, null);
            return msgs.isEmpty() ? J.o("iconImg", null, "bgImg", null, "title", r.en() ? "No measurements yet" : "暂无测量数据",
                    "subTitle", "", "jumpType", 0, "params", null) : msgs.get(0);
        });
        s.on("/user/module/getMessageBox", r -> messages(s, r, r.s("cardType")));
        s.on("/user/health/getMessageBox", r -> messages(s, r, null));
        s.on("/user/module/getMeasureBox", r -> measureBox(s, r));
        s.on("/user/module/getGradeRecords", r -> gradeRecords(s, r));
        s.on("/health/report/month/list", r -> {
            String fam = r.member("familyUserId");
            Map<String, JsonObject> months = new LinkedHashMap<>();
            List<JsonObject> all = new ArrayList<>();
            for (String[] c : CARDS) all.addAll(records(s, fam, c[1]));
            for (JsonObject m : J.sortDesc(all, "recordTime")) {
                String ym = J.fmt(J.l(m, "day", 0), "yyyy-MM");
                months.put(ym, J.o("date", ym, "isUnlock", s.unlocked.contains(fam + ":" + ym) ? 1 : 0));
            }
            return J.o("monthListVos", new ArrayList<>(months.values()));
        });

        // ---- CVD (see cvd(): needs a birthday and a blood pressure reading)
        s.on("/user/cvd/cvdCalculate", r -> {
            String fam = r.member("familyUserId");
            List<JsonObject> saved = s.list(fam, "cvd");
            return saved.isEmpty() ? cvd(s, r, fam, new JsonObject()) : saved.get(saved.size() - 1);
        });
        s.on("/user/cvd/cvdCalculateByFactor", r -> {
            String fam = r.member("familyUserId");
            JsonObject res = cvd(s, r, fam, r.p);
            if (res == null) throw new StandInServer.Fail(400, "a birthday and a blood pressure reading are needed");
            s.list(fam, "cvd").add(res);
            return res;
        });
        s.on("/user/cvd/getUserShape", r -> {
            String fam = r.member("familyUserId");
            JsonObject u = s.user(fam);
            double bmi = bmi(u);
            String cls = bmi <= 0 ? "unknown" : bmi < BMI_MIN ? "thin" : bmi < BMI_MAX ? "normal" : bmi < 30 ? "over" : "fat";
            String path = null;
            for (JsonObject b : s.content("bodyShapes", null))
                if (J.i(b, "sex", -1) == J.i(u, "sex", 0) && cls.equals(J.s(b, "bmiClass"))) path = J.s(b, "shapePath");
            return J.o("uid", fam, "age", J.age(J.s(u, "birthday")), "bmi", (int) Math.round(bmi), "sex", J.i(u, "sex", 0), "shapePath", path);
        });
    }

    // ---------------------------------------------------------------- storage

    /** Canonical type names: "sleep" uploads are standard sleep. */
    static String type(String t) {
        return "sleep".equals(t) ? "sleep_standard" : t;
    }

    static List<JsonObject> records(StandInServer s, String uid, String type) {
        return s.list(uid, "m:" + type(type));
    }

    /** A member's records of a type in [from, to), oldest first; sleep goes by its night's date (sleepDate, else bedtime), the rest by time. */
    private static List<JsonObject> span(StandInServer s, String uid, String type, long from, long to) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : records(s, uid, type)) {
            long t = "sleep_standard".equals(type) ? J.l(m, "day", 0) : J.l(m, "recordTime", 0);
            if (t >= from && t < to) out.add(m);
        }
        out.sort((a, b) -> Long.compare(J.l(a, "recordTime", 0), J.l(b, "recordTime", 0)));
        return out;
    }

    /**
     * Stores one measurement, read leniently: time from recordTime / measureTime / startTime / timestamp;
     * values from value1-3 or measureValueA-C; a JSON string in measureContentJson / measureExtraData / content
     * adds its fields (e.g. a sleep record or an ECG). One record per member, type and record time: a re-upload
     * replaces it.
     */
    static JsonObject store(StandInServer s, String uid, JsonObject in, String type, String series) {
        if (uid == null || !s.users.containsKey(uid)) throw new StandInServer.Fail(404, "no such user");
        type = type(type);
        JsonObject m = J.copy(in);
        for (String k : new String[]{"measureContentJson", "measureExtraData", "content"}) {
            String v = J.s(m, k);
            if (v != null && v.trim().startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : J.parse(v).getAsJsonObject().entrySet()) if (!J.has(m, e.getKey())) m.add(e.getKey(), e.getValue());
            }
        }
        alias(m, "value1", "measureValueA");
        alias(m, "value2", "measureValueB");
        alias(m, "value3", "measureValueC");
        long t = System.currentTimeMillis();
        for (String k : new String[]{"recordTime", "measureTime", "startTime", "timestamp", "sleepDown"}) {
            if (J.has(m, k)) {
                t = J.time(J.s(m, k), t);
                break;
            }
        }
        m.addProperty("recordTime", t);
        m.addProperty("measureItemType", type);
        m.addProperty("uid", uid);
        if (series != null) m.addProperty("series", series);
        m.addProperty("duid", s.duid());
        m.addProperty("pid", s.pid());
        m.addProperty("uploadTime", System.currentTimeMillis());
        long day = J.dayStart(t);
        switch (type) {
            case "bs": {
                alias(m, "ghb", "value1");
                int p = J.i(m, "timePeriod", J.i(m, "value2", 4));
                m.addProperty("timePeriod", p >= 1 && p <= 4 ? p : 4);
                break;
            }
            case "ghb":
                alias(m, "ghb", "value1");
                break;
            case "sleep_standard":
                alias(m, "allSleepTime", "totalSleepTime");
                alias(m, "lowSleepTime", "lightSleepTime");
                if (J.has(m, "sleepDate")) day = J.dayStart(J.time(J.s(m, "sleepDate"), t));
                break;
            case "heart_ecg":
                alias(m, "avgHeartRate", "value1");
                m.addProperty("grade", ecgGrade(m));
                break;
            case "heart_ppg":
                alias(m, "avgHeart", "value1");
                if (!J.has(m, "odsGroup")) m.addProperty("odsGroup", J.s(m, "duid"));
                break;
            default:
                break;
        }
        m.addProperty("day", day);
        for (String k : new String[]{"measureContentJson", "measureExtraData", "measureValueA", "measureValueB", "measureValueC", "kidMember"}) m.remove(k);
        records(s, uid, type).removeIf(o -> J.l(o, "recordTime", 0) == J.l(m, "recordTime", 0)); // a re-upload replaces the record
        records(s, uid, type).add(m);
        return m;
    }

    private static void alias(JsonObject m, String to, String from) {
        if (!J.has(m, to) && J.has(m, from)) m.add(to, m.get(from));
    }

    private static void sportSingle(StandInServer s, JsonObject in, String fallbackUid) {
        String uid = J.s(in, "uid", fallbackUid);
        if (uid == null || !s.users.containsKey(uid)) uid = fallbackUid;
        JsonObject m = J.copy(in);
        alias(m, "step", "totalSteps");
        if (!J.has(m, "calorie") && J.has(m, "energy")) m.addProperty("calorie", (int) (J.d(m, "energy", 0) / 1000));
        long t = J.time(J.s(m, "recordTime", J.s(m, "startTime", J.s(m, "timestamp"))), System.currentTimeMillis());
        m.addProperty("recordTime", t);
        if (!J.has(m, "startTime")) m.addProperty("startTime", t);
        m.addProperty("uid", uid);
        m.addProperty("duid", s.duid());
        m.addProperty("pid", s.pid());
        m.addProperty("day", J.dayStart(t));
        records(s, uid, "sport_single").add(m);
    }

    private static JsonObject sport(StandInServer s, String viewer, String duid) {
        for (String uid : Accounts.members(s, viewer)) for (JsonObject m : records(s, uid, "sport_single")) if (duid.equals(J.s(m, "duid"))) return m;
        throw new StandInServer.Fail(404, "no such sport record");
    }

    // ---------------------------------------------------------------- grades

    /** -1 low, 0 normal, 1 high, or null when the type has no rule. */
    static Integer grade(JsonObject m, String type) {
        double v = J.d(m, "value1", Double.NaN);
        switch (type) {
            case "heart_rate":
                return Double.isNaN(v) ? null : v < HR_MIN ? -1 : v > HR_MAX ? 1 : 0;
            case "bp":
                return Double.isNaN(v) ? null : v > SBP_MAX ? 1 : J.d(m, "value2", DBP_MIN) < DBP_MIN ? -1 : 0;
            case "spo2":
                return Double.isNaN(v) ? null : v < SPO2_MIN ? -1 : 0;
            case "tw":
                return Double.isNaN(v) ? null : v < TW_MIN ? -1 : v > TW_MAX ? 1 : 0;
            case "bs": {
                double[] range = BS[Math.max(1, Math.min(4, J.i(m, "timePeriod", 4))) - 1];
                double g = J.d(m, "ghb", Double.NaN);
                return Double.isNaN(g) ? null : g < range[0] ? -1 : g > range[1] ? 1 : 0;
            }
            case "ghb": {
                double g = J.d(m, "ghb", Double.NaN);
                return Double.isNaN(g) ? null : g < GHB_MIN ? -1 : g > GHB_MAX ? 1 : 0;
            }
            case "sleep_standard": {
                double t = J.d(m, "allSleepTime", Double.NaN);
                return Double.isNaN(t) ? null : t < SLEEP_MIN ? -1 : t > SLEEP_MAX ? 1 : 0;
            }
            default:
                return null;
        }
    }

    private static String gradeName(Integer g) {
        return g == null ? null : g < 0 ? "LOW" : g > 0 ? "HIGH" : "NORMAL";
    }

    /** A HeartGradeEnum code given under key: the code itself, or a grade name; null when absent or unknown. */
    private static Integer heartCode(JsonObject m, String key) {
        Double n = J.dn(m, key);
        if (n != null) return n.intValue();
        for (Map.Entry<Integer, String> e : HEART_GRADES.entrySet()) if (e.getValue().equals(J.s(m, key))) return e.getKey();
        return null;
    }

    /** The uploaded ecgResult, else by average heart rate: 6 UNCERTAINTY, 3 LOW_RATE, 2 HIGH_RATE, 0 NORMAL. */
    private static int ecgGrade(JsonObject m) {
        Integer given = heartCode(m, "ecgResult");
        if (given != null) return given;
        Double hr = J.dn(m, "avgHeartRate");
        return hr == null || hr <= 0 ? 6 : hr < HR_MIN ? 3 : hr > HR_MAX ? 2 : 0;
    }

    /** [NONE|NORMAL|LOW|MIDDLE|HIGH, readings, out of range] for the readings of one type. */
    private static Object[] level(List<JsonObject> in, String type) {
        int n = 0, out = 0;
        for (JsonObject m : in) {
            Integer g = grade(m, type);
            if (g == null) continue;
            n++;
            if (g != 0) out++;
        }
        String lv = n == 0 ? "NONE" : out == 0 ? "NORMAL" : out * 3 < n ? "LOW" : out * 3 < 2 * n ? "MIDDLE" : "HIGH";
        return new Object[]{lv, n, out};
    }

    private static int rank(String level) {
        return java.util.Arrays.asList("NONE", "NORMAL", "LOW", "MIDDLE", "HIGH").indexOf(level);
    }

    private static String[] card(String cardType) {
        for (String[] c : CARDS) if (c[0].equals(cardType)) return c;
        return CARDS[2];
    }

    private static String name(StandInServer.Req r, String[] row) {
        return r != null && r.en() ? row[2] : row[3];
    }

    private static String gradeText(StandInServer.Req r, List<JsonObject> in, String type) {
        int hi = 0, lo = 0, ok = 0;
        for (JsonObject m : in) {
            Integer g = grade(m, type);
            if (g == null) continue;
            if (g > 0) hi++;
            else if (g < 0) lo++;
            else ok++;
        }
        int n = hi + lo + ok;
        return r.en() ? n + " readings: " + ok + " normal, " + hi + " high, " + lo + " low"
                : n + " 次测量：正常 " + ok + " 次，偏高 " + hi + " 次，偏低 " + lo + " 次";
    }

    /** Names of the categories whose latest reading of a member is out of range (Relative.riskList). */
    static List<String> riskList(StandInServer s, String uid, StandInServer.Req r) {
        List<String> out = new ArrayList<>();
        for (String[] c : CARDS) {
            JsonObject last = latest(s, uid, c[1]);
            Integer g = last == null ? null : grade(last, c[1]);
            if (g != null && g != 0) out.add(name(r, c) + (r.en() ? (g > 0 ? " high" : " low") : (g > 0 ? "偏高" : "偏低")));
        }
        return out;
    }

    private static JsonObject latest(StandInServer s, String uid, String type) {
        JsonObject best = null;
        for (JsonObject m : records(s, uid, type)) if (best == null || J.l(m, "recordTime", 0) >= J.l(best, "recordTime", 0)) best = m;
        return best;
    }

    // ---------------------------------------------------------------- packs

    private static Object pack(StandInServer s, StandInServer.Req r, String kind) {
        String uid = r.member("uid"), type = type(r.need("measureItemType"));
        String date = r.s("date");
        long[] p = J.period(kind, J.time(date, System.currentTimeMillis()));
        List<JsonObject> in = span(s, uid, type, p[0], p[1]);
        JsonObject out = J.o("uid", uid, "date", date);
        if ("footprint".equals(type)) {
            out.add("valueList", J.arr(in));
            return out;
        }
        String bucket = "year".equals(kind) ? "month" : "day".equals(kind) ? null : "day";
        if ("sleep_standard".equals(type)) {
            List<JsonObject> vals = new ArrayList<>();
            if (bucket == null) vals.addAll(in);
            else for (Map.Entry<Long, List<JsonObject>> e : byBucket(in, bucket).entrySet()) vals.add(sleepStats(e.getValue(), e.getKey()));
            out.add("valueList", J.arr(vals));
            out.add("summary", in.isEmpty() ? null : sleepStats(in, p[0]));
            return out;
        }
        if ("sport".equals(type)) return sportPack(s, uid, in, bucket, p, out);
        List<JsonObject> vals = new ArrayList<>();
        if (bucket == null) {
            long scale = J.l(r.p, "timeScale", 0) * 60_000L;
            if (scale <= 0) for (JsonObject m : in) vals.add(point(J.arr(java.util.Collections.singletonList(m)), J.l(m, "recordTime", 0), type));
            else {
                Map<Long, List<JsonObject>> b = new LinkedHashMap<>();
                for (JsonObject m : in) b.computeIfAbsent(p[0] + (J.l(m, "recordTime", 0) - p[0]) / scale * scale, k -> new ArrayList<>()).add(m);
                for (Map.Entry<Long, List<JsonObject>> e : b.entrySet()) vals.add(point(J.arr(e.getValue()), e.getKey(), type));
            }
        } else {
            for (Map.Entry<Long, List<JsonObject>> e : byBucket(in, bucket).entrySet()) vals.add(point(J.arr(e.getValue()), e.getKey(), type));
        }
        out.add("valueList", J.arr(vals));
        out.add("summary", in.isEmpty() ? null : summary(in, type));
        return out;
    }

    private static Map<Long, List<JsonObject>> byBucket(List<JsonObject> in, String bucket) {
        Map<Long, List<JsonObject>> b = new LinkedHashMap<>();
        for (JsonObject m : in) {
            long t = J.l(m, "day", J.dayStart(J.l(m, "recordTime", 0)));
            b.computeIfAbsent("month".equals(bucket) ? J.monthStart(t) : t, k -> new ArrayList<>()).add(m);
        }
        return b;
    }

    /** [avg, min, max, last] of a numeric field. */
    private static double[] stats(List<JsonObject> in, String field) {
        double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE, last = 0;
        int n = 0;
        for (JsonObject m : in) {
            Double v = J.dn(m, field);
            if (v == null) continue;
            sum += v;
            min = Math.min(min, v);
            max = Math.max(max, v);
            last = v;
            n++;
        }
        return n == 0 ? new double[]{0, 0, 0, 0, 0} : new double[]{J.round(sum / n, 2), min, max, last, n};
    }

    private static String valueField(String type) {
        return "bs".equals(type) || "ghb".equals(type) ? "ghb" : "value1";
    }

    /** One chart point: averages, minimum and maximum of value1 (and value2 where present), count and grade. */
    private static JsonObject point(JsonArray items, long time, String type) {
        List<JsonObject> in = new ArrayList<>();
        for (JsonElement e : items) in.add(e.getAsJsonObject());
        double[] a = stats(in, valueField(type)), b = stats(in, "value2");
        JsonObject o = J.o("recordTime", time, "count", in.size(), "value1", a[0], "avgValue", a[0], "minValue", a[1], "maxValue", a[2]);
        if (b[4] > 0 && !"bs".equals(type)) J.merge(o, J.o("value2", b[0], "avgValue2", b[0], "minValue2", b[1], "maxValue2", b[2]));
        if (in.size() == 1) o.addProperty("duid", J.s(in.get(0), "duid"));
        o.addProperty("analyseValue", gradeName(grade(J.o("value1", a[0], "value2", b[0], "ghb", a[0], "timePeriod", 4), type)));
        return o;
    }

    private static JsonObject summary(List<JsonObject> in, String type) {
        double[] a = stats(in, valueField(type)), b = stats(in, "value2");
        int hi = 0, lo = 0, ok = 0;
        for (JsonObject m : in) {
            Integer g = grade(m, type);
            if (g == null) continue;
            if (g > 0) hi++;
            else if (g < 0) lo++;
            else ok++;
        }
        JsonObject last = in.get(in.size() - 1);
        JsonObject o = J.o("count", in.size(), "avgValue", a[0], "minValue", a[1], "maxValue", a[2], "lastValue", a[3],
                "lastTime", J.l(last, "recordTime", 0), "normalNum", ok, "highNum", hi, "lowNum", lo, "analyseValue", gradeName(grade(last, type)));
        if (b[4] > 0) J.merge(o, J.o("avgValue2", b[0], "minValue2", b[1], "maxValue2", b[2], "lastValue2", b[3]));
        if ("bp".equals(type)) J.merge(o, J.o("avgSbp", a[0], "minSbp", a[1], "maxSbp", a[2], "avgDbp", b[0], "minDbp", b[1], "maxDbp", b[2]));
        return o;
    }

    /** Sleep totals of the records (seconds), with the night's span; isPrecision 1 when a record carries REM time. */
    private static JsonObject sleepStats(List<JsonObject> in, long time) {
        JsonObject o = J.o("recordTime", time, "count", in.size());
        long down = Long.MAX_VALUE, up = 0;
        int precise = 0;
        for (String k : new String[]{"allSleepTime", "deepSleepTime", "lowSleepTime", "remSleepTime", "wakeTime", "wakeCount"}) {
            double sum = 0;
            for (JsonObject m : in) sum += J.d(m, k, 0);
            o.addProperty(k, (int) sum);
        }
        for (JsonObject m : in) {
            down = Math.min(down, J.time(J.s(m, "sleepDown"), J.l(m, "recordTime", 0)));
            up = Math.max(up, J.time(J.s(m, "sleepUp"), J.l(m, "recordTime", 0)));
            if (J.d(m, "remSleepTime", 0) > 0 || J.i(m, "isPrecision", 0) == 1) precise = 1;
        }
        o.addProperty("sleepDown", down == Long.MAX_VALUE ? 0 : down);
        o.addProperty("sleepUp", up);
        o.addProperty("isPrecision", precise);
        o.addProperty("sleepQuality", (int) stats(in, "sleepQuality")[0]);
        o.addProperty("analyseValue", gradeName(grade(o, "sleep_standard")));
        return o;
    }

    /** Steps (value1), calories (value2), metres (value3); durations come from the sport records. */
    private static Object sportPack(StandInServer s, String uid, List<JsonObject> in, String bucket, long[] p, JsonObject out) {
        List<JsonObject> vals = new ArrayList<>();
        Map<Long, List<JsonObject>> groups = bucket == null ? new LinkedHashMap<>() : byBucket(in, bucket);
        if (bucket == null) for (JsonObject m : in) groups.computeIfAbsent(J.l(m, "recordTime", 0), k -> new ArrayList<>()).add(m);
        List<JsonObject> singles = span(s, uid, "sport_single", p[0], p[1]);
        double steps = 0, cal = 0, dist = 0, dur = 0;
        for (Map.Entry<Long, List<JsonObject>> e : groups.entrySet()) {
            double st = 0, c = 0, d = 0, du = 0;
            for (JsonObject m : e.getValue()) {
                st += J.d(m, "value1", 0);
                c += J.d(m, "value2", 0);
                d += J.d(m, "value3", 0);
            }
            for (JsonObject m : singles) if (bucket != null && (J.l(m, "day", 0) == e.getKey() || ("month".equals(bucket) && J.monthStart(J.l(m, "day", 0)) == e.getKey()))) du += J.d(m, "duration", 0);
            vals.add(J.o("recordTime", e.getKey(), "step", st, "calorie", c, "distance", d, "duration", du));
            steps += st;
            cal += c;
            dist += d;
        }
        for (JsonObject m : singles) dur += J.d(m, "duration", 0);
        int days = Math.max(1, groups.size());
        double target = J.d(s.user(uid), "stepTarget", 0);
        out.add("valueList", J.arr(vals));
        out.add("summary", in.isEmpty() && singles.isEmpty() ? null : J.o("totalStep", steps, "targetStep", target * days, "avgStep", J.round(steps / days, 1),
                "sportTimes", singles.size(), "totalCalorie", cal, "totalDistance", dist, "totalDuration", dur,
                "avgDistance", J.round(dist / days, 1), "avgDuration", J.round(dur / days, 1)));
        return out;
    }

    // ---------------------------------------------------------------- typed views

    private static JsonObject bsView(JsonObject m) {
        Integer g = grade(m, "bs");
        return J.o("duid", J.s(m, "duid"), "ghb", J.d(m, "ghb", 0), "gradeCode", g == null ? null : "BS_" + gradeName(g),
                "recordTime", J.l(m, "recordTime", 0), "measureMode", J.i(m, "measureMode", 0), "timePeriod", J.i(m, "timePeriod", 4));
    }

    private static Object bsStatistics(StandInServer s, StandInServer.Req r, String kind) {
        long[] p = J.period(kind, J.time(r.s("date"), System.currentTimeMillis()));
        int period = J.i(r.p, "timePeriod", 0);
        List<JsonObject> in = new ArrayList<>();
        for (JsonObject m : span(s, r.member("uid"), "bs", p[0], p[1])) if (period == 0 || J.i(m, "timePeriod", 4) == period) in.add(m);
        JsonObject sum = in.isEmpty() ? null : summary(in, "bs");
        return J.o("minGhb", J.d(sum, "minValue", 0), "maxGhb", J.d(sum, "maxValue", 0), "lowNum", J.i(sum, "lowNum", 0),
                "normalNum", J.i(sum, "normalNum", 0), "highNum", J.i(sum, "highNum", 0), "result", gradeText(r, in, "bs"));
    }

    /** catedProteinStatus 0 low, 1 normal, 2 high (HbA1c 4.0-6.0 %). */
    private static JsonObject ghbView(JsonObject m) {
        Integer g = grade(m, "ghb");
        long t = J.l(m, "recordTime", 0);
        return J.o("duid", J.s(m, "duid"), "catedProteinStatus", g == null || g == 0 ? 1 : g > 0 ? 2 : 0, "controlTheTarget", GHB_MAX,
                "ghb", J.d(m, "ghb", 0), "recordTime", J.fmt(t, "yyyy-MM-dd HH:mm"), "formatRecordTime", J.fmt(t, "yyyy/MM/dd HH:mm"),
                "feedBack", J.s(m, "feedBack"), "recordTimeInMillis", t);
    }

    private static JsonObject ecg(StandInServer s, String uid, String duid) {
        for (JsonObject m : records(s, uid, "heart_ecg")) if (duid.equals(J.s(m, "duid"))) return m;
        throw new StandInServer.Fail(404, "no such ECG record");
    }

    /** An ECG record; ecgResult is its HeartGradeEnum code (see ecgGrade). */
    private static JsonObject ecgView(StandInServer s, String uid, JsonObject m) {
        JsonObject o = J.o("duid", J.s(m, "duid"), "pid", J.l(m, "pid", 0), "recordTime", J.l(m, "recordTime", 0),
                "isUnlock", s.unlocked.contains(uid + ":" + J.s(m, "duid")) ? 1 : 0, "ecgResult", m.get("grade"));
        for (String k : new String[]{"originSign", "startTime", "frequency", "duration", "avgHeartRate", "avgHrv", "avgQt"}) o.add(k, J.t(m.get(k)));
        return o;
    }

    /** The reported gradeCode, else by average heart rate: 5 NOISE, 3 LOW_RATE, 2 HIGH_RATE, 0 NORMAL. */
    private static int ppgGrade(JsonObject m) {
        Integer g = heartCode(m, "gradeCode");
        if (g != null) return g;
        double hr = J.d(m, "avgHeart", 0);
        return hr <= 0 ? 5 : hr < HR_MIN ? 3 : hr > HR_MAX ? 2 : 0;
    }

    private static JsonObject ppgView(JsonObject m) {
        return J.o("odsGroup", J.s(m, "odsGroup"), "groupId", J.s(m, "odsGroup"), "gradeCode", ppgGrade(m), "avgHeart", J.d(m, "avgHeart", 0),
                "assessTime", J.l(m, "recordTime", 0), "ppg1Array", J.t(m.get("ppg1Array")));
    }

    private static JsonObject ppgCount(List<JsonObject> in) {
        JsonObject c = J.o("normal", 0, "highRate", 0, "lowRate", 0, "irregular", 0, "af", 0, "prematureBeats", 0);
        for (JsonObject m : in) {
            // by HeartGradeEnum code: AF 30-32, premature beats 8, 10-12, 20-23, 40-43
            int g = ppgGrade(m);
            String k = g == 0 ? "normal" : g == 2 ? "highRate" : g == 3 ? "lowRate" : g == 4 ? "irregular" : g >= 30 && g <= 32 ? "af"
                    : g == 8 || g >= 10 && g <= 23 || g >= 40 && g <= 43 ? "prematureBeats" : null;
            if (k != null) c.addProperty(k, J.i(c, k, 0) + 1);
        }
        return c;
    }

    private static long[] spanOf(String dateType) {
        String kind = dateType == null ? "day" : dateType.toLowerCase();
        return J.period(kind, System.currentTimeMillis());
    }

    /** Intensity by average heart rate against the maximum (220 - age): < 50 / 60 / 70 / 80 % and above. */
    private static JsonObject sportResult(StandInServer s, JsonObject m) {
        JsonObject u = s.users.get(J.s(m, "uid"));
        int age = u == null ? 0 : J.age(J.s(u, "birthday"));
        double pct = J.d(m, "heartRate", 0) / Math.max(1, 220 - (age > 0 ? age : 30)) * 100;
        String g = pct <= 0 ? null : pct < 50 ? "VERY_LOW_GRADE" : pct < 60 ? "LOW_GRADE" : pct < 70 ? "MED_GRADE" : pct < 80 ? "HIGH_GRADE" : "VERY_HIGH_GRADE";
        return J.o("factIntensityGrade", g, "targetIntensityGradeName", "MED_GRADE",
                "sportResultAdvice", g == null ? null : "average heart rate " + (int) J.d(m, "heartRate", 0) + " bpm, " + (int) pct + "% of maximum");
    }

    // ---------------------------------------------------------------- cards and assessments

    private static Object cards(StandInServer s, StandInServer.Req r) {
        String fam = r.member("familyUserId", "uid");
        boolean data = !"false".equals(r.s("fetchHealth"));
        boolean all = J.i(r.p, "visible", 1) == 2;
        List<JsonObject> cfg = s.list(fam, "cards");
        List<JsonObject> out = new ArrayList<>();
        for (int k = 0; k < CARDS.length; k++) {
            String[] c = CARDS[k];
            JsonObject set = null;
            for (JsonObject x : cfg) if (c[0].equals(J.s(x, "cardType"))) set = x;
            int visible = set == null ? 1 : J.i(set, "visible", 1);
            if (!all && visible != 1) continue;
            out.add(J.o("cardType", c[0], "cardName", name(r, c), "cardSubName", "", "cardImg", null, "cardBg", null,
                    "orderNum", set == null ? k : J.i(set, "orderNum", k), "visible", visible, "cardData", data ? cardData(s, fam, c) : null));
        }
        out.sort((a, b) -> J.i(a, "orderNum", 0) - J.i(b, "orderNum", 0));
        return out;
    }

    /** The card's latest values. BP: value1 diastolic, value2 systolic. Sleep: value1 seconds, value2 isPrecision. Sugar: value1 timePeriod, value2 reading. */
    private static JsonObject cardData(StandInServer s, String uid, String[] c) {
        String type = c[1];
        if ("sport".equals(type)) {
            long[] today = J.period("day", System.currentTimeMillis());
            List<JsonObject> in = span(s, uid, "sport", today[0], today[1]);
            if (records(s, uid, "sport").isEmpty()) return null;
            double st = 0, cal = 0, d = 0, dur = 0;
            for (JsonObject m : in) {
                st += J.d(m, "value1", 0);
                cal += J.d(m, "value2", 0);
                d += J.d(m, "value3", 0);
            }
            for (JsonObject m : span(s, uid, "sport_single", today[0], today[1])) dur += J.d(m, "duration", 0);
            return J.o("recordTime", in.isEmpty() ? today[0] : J.l(in.get(in.size() - 1), "recordTime", 0), "value1", st, "value2", cal, "value3", d,
                    "sportStatisticVo", J.o("totalDuration", dur / 60, "totalStep", st, "targetStep", J.d(s.user(uid), "stepTarget", 0)));
        }
        JsonObject last = latest(s, uid, type);
        if (last == null) return null;
        JsonObject o = J.o("recordTime", J.l(last, "recordTime", 0), "analyseData", gradeName(grade(last, type)));
        long[] today = J.period("day", J.l(last, "recordTime", 0));
        JsonArray todays = new JsonArray();
        for (JsonObject m : span(s, uid, type, today[0], today[1]))
            todays.add(J.o("recordTime", J.l(m, "recordTime", 0), "value1", J.dn(m, "value1"), "value2", J.dn(m, "value2")));
        switch (type) {
            case "bp":
                J.merge(o, J.o("value1", J.d(last, "value2", 0), "value2", J.d(last, "value1", 0), "bpListVo", todays));
                break;
            case "sleep_standard":
                J.merge(o, J.o("value1", J.d(last, "allSleepTime", 0), "value2", J.d(last, "remSleepTime", 0) > 0 ? 1 : 0, "sleepListVo", J.arr(java.util.Collections.singletonList(last))));
                break;
            case "bs":
                J.merge(o, J.o("value1", J.i(last, "timePeriod", 4), "value2", J.d(last, "ghb", 0)));
                break;
            default:
                J.merge(o, J.o("value1", J.d(last, "value1", 0), "value2", J.dn(last, "value2"), "heart_rate".equals(type) ? "hrListVo" : "spo2hListVo", todays));
        }
        return o;
    }

    private static Object healthBox(StandInServer s, StandInServer.Req r, String cardType) {
        String fam = r.member("familyUserId", "uid");
        long from = System.currentTimeMillis() - 30 * J.DAY;
        String worst = "NONE";
        JsonArray risks = new JsonArray();
        StringBuilder interpret = new StringBuilder();
        for (String[] c : CARDS) {
            if (cardType != null && !c[0].equals(cardType)) continue;
            List<JsonObject> in = span(s, fam, c[1], from, Long.MAX_VALUE);
            Object[] lv = level(in, c[1]);
            if (rank((String) lv[0]) > rank(worst)) worst = (String) lv[0];
            if ((int) lv[2] > 0) {
                risks.add(name(r, c));
                interpret.append(r.en() ? name(r, c) + ": " + lv[2] + " of " + lv[1] + " readings out of range in 30 days. "
                        : name(r, c) + "：近30天 " + lv[1] + " 次测量中 " + lv[2] + " 次超出范围。");
            }
        }
        if (interpret.length() == 0) interpret.append("NONE".equals(worst) ? (r.en() ? "No readings in 30 days." : "近30天暂无测量数据。")
                : (r.en() ? "All readings in range in 30 days." : "近30天测量均在正常范围内。"));
        List<JsonObject> msgs = messages(s, r, cardType);
        return J.o("uid", fam, "healthStatus", worst, "riskList", risks, "riskInterpret", interpret.toString().trim(),
                "riskAssessmentDate", J.dateTime(System.currentTimeMillis()), "messageBoxVo", msgs.isEmpty() ? null : msgs.get(0));
    }

    /** A message per category with data: its latest reading (newest first); jumpType 3 opens the category. */
    private static List<JsonObject> messages(StandInServer s, StandInServer.Req r, String cardType) {
        String fam = r.member("familyUserId", "uid");
        List<JsonObject> out = new ArrayList<>();
        for (String[] c : CARDS) {
            if (cardType != null && !c[0].equals(cardType)) continue;
            JsonObject last = latest(s, fam, c[1]);
            if (last == null) continue;
            String v = "bp".equals(c[1]) ? (int) J.d(last, "value1", 0) + "/" + (int) J.d(last, "value2", 0)
                    : "sleep_standard".equals(c[1]) ? J.round(J.d(last, "allSleepTime", 0) / 3600, 1) + " h"
                    : String.valueOf(J.round(J.d(last, "bs".equals(c[1]) ? "ghb" : "value1", 0), 1));
            String g = gradeName(grade(last, c[1]));
            out.add(J.o("iconImg", null, "bgImg", null, "title", name(r, c) + " " + v, "subTitle", J.dateTime(J.l(last, "recordTime", 0)) + (g == null ? "" : " " + g),
                    "jumpType", 3, "params", J.o("appModule", c[0], "title", name(r, c), "url", null, "questionnaire", 0), "recordTime", J.l(last, "recordTime", 0)));
        }
        return J.sortDesc(out, "recordTime");
    }

    private static Object measureBox(StandInServer s, StandInServer.Req r) {
        String fam = r.member("familyUserId", "uid"), cardType = r.s("cardType");
        List<String> wanted = new ArrayList<>();
        if ("Heart".equals(cardType)) wanted.addAll(java.util.Arrays.asList(MODULE_ITEMS_HEART));
        else if ("BloodPressure".equals(cardType)) wanted.addAll(java.util.Arrays.asList("bp_sbp", "bp_dbp"));
        else if ("Sleep".equals(cardType)) wanted.addAll(java.util.Arrays.asList("sleep", "sleep_gesture", "sleep_spo2", "sleep_apnea", "sleep_hypoxia", "sleep_respiratory", "cardiac_load"));
        else if ("Exercise".equals(cardType)) wanted.addAll(java.util.Arrays.asList("sport_step", "sport_distance", "sport_duration"));
        List<JsonObject> out = new ArrayList<>();
        long[] today = J.period("day", System.currentTimeMillis());
        for (String[] it : ITEMS) {
            if (!wanted.contains(it[0])) continue;
            JsonObject data = null;
            if (it[0].startsWith("sport_")) {
                List<JsonObject> in = span(s, fam, it[1], today[0], today[1]);
                if (!in.isEmpty()) {
                    double sum = 0;
                    for (JsonObject m : in) sum += J.d(m, "sport_step".equals(it[0]) ? "value1" : "sport_distance".equals(it[0]) ? "value3" : "duration", 0);
                    data = J.o("numberValue", sum, "numberValue2", "sport_step".equals(it[0]) ? J.d(s.user(fam), "stepTarget", 0) : null,
                            "recordTime", J.l(in.get(in.size() - 1), "recordTime", 0));
                }
            } else {
                JsonObject last = latest(s, fam, it[1]);
                if (last != null) {
                    double v = "sleep".equals(it[0]) ? J.d(last, "allSleepTime", 0) : "heart_ecg".equals(it[0]) ? J.d(last, "avgHeartRate", 0)
                            : "heart_ppg".equals(it[0]) ? J.d(last, "avgHeart", 0) : "bp_dbp".equals(it[0]) ? J.d(last, "value2", 0) : J.d(last, "value1", 0);
                    long[] day = J.period("day", J.l(last, "recordTime", 0));
                    JsonArray points = new JsonArray();
                    for (JsonObject m : span(s, fam, it[1], day[0], day[1])) points.add(J.o("recordTime", J.l(m, "recordTime", 0), "value1", J.dn(m, "value1"), "value2", J.dn(m, "value2")));
                    data = J.o("numberValue", v, "numberValue2", "bp_sbp".equals(it[0]) ? J.dn(last, "value2") : null,
                            "textValue", "heart_ecg".equals(it[0]) ? HEART_GRADES.get(J.i(last, "grade", -1)) : null, "analyseValue", gradeName(grade(last, it[1])),
                            "recordTime", J.l(last, "recordTime", 0), "hrListVo", "heart_rate".equals(it[0]) ? points : null,
                            "bpListVo", it[0].startsWith("bp_") ? points : null,
                            "sleepListVo", "sleep".equals(it[0]) ? J.arr(java.util.Collections.singletonList(last)) : null,
                            "ppgSummary", "heart_ppg".equals(it[0]) ? ppgSummary(records(s, fam, "heart_ppg")) : null);
                }
            }
            out.add(J.o("itemDict", J.o("itemType", it[0], "itemImg", null, "itemName", r.en() ? it[2] : it[3]), "itemData", data));
        }
        return out;
    }

    private static JsonArray ppgSummary(List<JsonObject> in) {
        JsonObject c = ppgCount(in);
        JsonArray a = new JsonArray();
        for (Map.Entry<String, JsonElement> e : c.entrySet()) a.add(J.o("title", e.getKey(), "value", e.getValue().getAsString(), "unit", ""));
        return a;
    }

    /** One assessment per day with readings of the category, newest first; pid = yyyyMMdd. */
    private static Object gradeRecords(StandInServer s, StandInServer.Req r) {
        String fam = r.member("familyUserId", "uid");
        String[] c = card(r.s("cardType"));
        List<JsonObject> out = new ArrayList<>();
        Map<Long, List<JsonObject>> days = byBucket(records(s, fam, c[1]), "day");
        for (Map.Entry<Long, List<JsonObject>> e : days.entrySet()) {
            Object[] lv = level(e.getValue(), c[1]);
            if ("NONE".equals(lv[0])) continue;
            double[] st = stats(e.getValue(), valueField(c[1]));
            JsonArray data = J.arr(java.util.Arrays.asList(J.o("key", "count", "value", String.valueOf(lv[1])),
                    J.o("key", "outOfRange", "value", String.valueOf(lv[2])), J.o("key", "avg", "value", String.valueOf(st[0]))));
            JsonArray risks = new JsonArray();
            if ((int) lv[2] > 0) risks.add(name(r, c));
            out.add(J.o("pid", Long.parseLong(J.fmt(e.getKey(), "yyyyMMdd")), "riskList", risks.size() == 0 ? null : risks, "riskInterpret", gradeText(r, e.getValue(), c[1]),
                    "riskAssessmentTime", e.getKey(), "riskSource", 0, "healthStatus", lv[0], "data", data.toString()));
        }
        return J.page(J.sortDesc(out, "pid"), r.p, "pid");
    }

    private static double bmi(JsonObject u) {
        double h = J.d(u, "height", 0) / 100, w = J.d(u, "weight", 0);
        return h > 0 && w > 0 ? w / (h * h) : 0;
    }

    /**
     * CVD estimate of a member who has a birthday and a blood pressure reading (else null). Risk factors present:
     * 3 blood pressure (latest systolic above 120), 4 weight (BMI 25 or more), 6 diabetes (latest blood sugar
     * high), plus any factor the request sets to 1 among those the user cannot measure here (1 smoking,
     * 2 cholesterol, 5 affluence, 7 kidney, 8 atrial fibrillation, 9 rheumatoid arthritis); a measured factor
     * set to 1 is one the user controls, so it no longer counts. heartAge = age + 3 per factor; tenYearNoDeath =
     * 10-year risk % = clamp(0.3 x (age - 30) + 4 per factor, 1, 99); noDiseaseYears = max(0, 80 - heartAge).
     */
    private static JsonObject cvd(StandInServer s, StandInServer.Req r, String uid, JsonObject factors) {
        JsonObject u = s.user(uid);
        JsonObject bp = latest(s, uid, "bp"), bs = latest(s, uid, "bs");
        int age = J.age(J.s(u, "birthday"));
        if (age <= 0 || bp == null) return null;
        String[] keys = {"", "smoking", "cholesterol", "sbp", "weight", "affluence", "diabetic", "chronicNephropathy", "atrialFibrillation", "rheumatoidArthritis"};
        boolean[] present = new boolean[10];
        present[3] = J.d(bp, "value1", 0) > SBP_MAX;
        present[4] = bmi(u) >= BMI_MAX;
        Integer g = bs == null ? null : grade(bs, "bs");
        present[6] = g != null && g > 0;
        JsonArray list = new JsonArray();
        int n = 0;
        for (int k = 1; k <= 9; k++) {
            boolean set = J.i(factors, keys[k], 0) == 1;
            boolean measured = k == 3 || k == 4 || k == 6;
            boolean counts = measured ? present[k] && !set : set;
            if (counts) n++;
            if (measured ? present[k] : set) list.add(k);
        }
        int heartAge = age + 3 * n;
        long now = System.currentTimeMillis();
        return J.o("pid", s.pid(), "uid", uid, "createUserUid", r.uid, "version", 1, "heartAge", heartAge,
                "tenYearNoDeath", J.round(Math.max(1, Math.min(99, 0.3 * (age - 30) + 4 * n)), 2),
                "noDiseaseYears", (double) Math.max(0, 80 - heartAge), "interveneTypeList", list, "interveneType", list.toString(),
                "interventionChange", 0.0, "advice", n == 0 ? null : (r.en() ? n + " risk factor(s) to control" : n + " 项风险因素需控制"),
                "createTime", J.dateTime(now), "time", now);
    }
}
