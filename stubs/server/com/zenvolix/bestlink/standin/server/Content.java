// Part of the stand-in back-end server (see StandInServer): operator content (agreement, config keys, start
// page and pop-up ads, articles, libraries, plans, questionnaires, regions), health documents, questionnaire
// results, survey reports, system messages, comment replies, expert consultation, feedback, work orders,
// event logs and the object-storage token for OssKit. The app-expiry key always answers a time in the past.
package com.zenvolix.bestlink.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

final class Content {
    private Content() {}

    static final String EXPIRY_KEY = "admin_sys.bestlink_expired_timestamp";

    static void install(StandInServer s) {
        // ---- configuration and published content
        s.pub("/system/config/configKey/", r -> {
            if (EXPIRY_KEY.equals(r.tail)) {
                String past = String.valueOf(System.currentTimeMillis() - J.DAY);
                return new StandInServer.WithMsg(past, past);
            }
            String v = s.config(r.tail);
            if (v == null) throw new StandInServer.Fail(404, "no such config key");
            return new StandInServer.WithMsg(v, v);
        });
        s.pub("/client/agreement/getAgreement", r -> {
            for (JsonObject a : s.content("agreement", null)) if (J.i(a, "type", 0) == J.i(r.p, "type", 0)) return a;
            throw new StandInServer.Fail(404, "no agreement of this type");
        });
        s.on("/advert/start/getStartPage", r -> {
            List<JsonObject> l = s.content("startPage", null);
            return l.isEmpty() ? null : l.get(0);
        });
        s.on("/advert-popup/getPopup", r -> s.content("popups", r.uid));
        s.on("/find/article/list/base/article", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject a : J.sortDesc(s.content("articles", null), "pid"))
                if (!r.p.has("type") || !J.has(a, "type") || J.i(a, "type", 0) == J.i(r.p, "type", 0)) out.add(a);
            return J.page(out, r.p, "pid");
        });
        s.on("/measure/queryMaterialArticle", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject a : s.content("articles", null)) if (J.s(a, "measureItemType", "").equals(r.s("measureItemType"))) out.add(a);
            return out;
        });
        s.on("/health/archives/selectDiseasePage", r -> J.page(s.content("diseases", null), r.p, "pid"));
        s.on("/health/archives/selectOperationPage", r -> J.page(s.content("operations", null), r.p, "pid"));
        s.on("/scheme/selectPage", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : s.content("plans", null)) {
                if (r.p.has("type") && J.i(p, "type", 0) != J.i(r.p, "type", 0)) continue;
                out.add(p);
            }
            return J.page(out, r.p, "pid");
        });
        s.on("/health/sports/selectPage", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : s.content("sports", null)) {
                double t = J.d(p, "sportTime", 0);
                if (r.p.has("durationStart") && t < J.d(r.p, "durationStart", 0)) continue;
                if (r.p.has("durationEnd") && t >= J.d(r.p, "durationEnd", Double.MAX_VALUE)) continue;
                if (r.p.has("sportIntensity") && !J.s(p, "sportIntensity", "").equals(r.s("sportIntensity"))) continue;
                out.add(p);
            }
            return J.page(out, r.p, "pid");
        });
        s.on("/health/sports/recommend", r -> J.page(s.content("sports", null), J.o("pageSize", J.i(r.p, "pageSize", 3)), "pid"));
        s.on("/user/health/getControlTargets", r -> s.content("controlTargets", r.member("familyUserId")));
        s.on("/user/module/getEvaluationBox", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject e : s.content("evaluations", null)) if (!J.has(e, "cardType") || J.s(e, "cardType").equals(r.s("cardType"))) out.add(e);
            return out;
        });
        s.pub("/region/all/country/list", r -> regions(s, 0, null));
        s.pub("/region/by/parent", r -> regions(s, J.l(r.p, "parentId", 0), null));
        s.pub("/region/by/city/name/", r -> regions(s, -1, r.tail));
        s.pub("/event/log/v1", r -> {
            for (JsonElement e : J.ja(r.p, "eventParamList")) if (e.isJsonObject()) s.events.add(e.getAsJsonObject());
            return 0; // events that failed to store
        });
        // Every call returns the fixed key id and secret "standin", a fresh random token and an
        // endpoint on this server itself, while Aliyun STS returns short-lived credentials that it
        // creates for each request.
        s.on("/tool/aliyun/getSTSToken", r -> J.o("endpoint", "http://127.0.0.1:" + s.port() + "/oss", "bucketName", "standin",
                "accessKeyId", "standin", "accessKeySecret", "standin", "securityToken", s.duid(),
                "expiration", J.dateTime(System.currentTimeMillis() + J.DAY), "urlPrefix", "http://127.0.0.1:" + s.port() + "/oss/"));

        // ---- health documents
        s.on("/health/archives/disease/history", r -> {
            JsonObject h = doc(s, r.member("familyUserId"), "disease" + J.i(r.p, "type", 0));
            return J.o("diseases", named(s, "diseases", J.ja(h, "diseaseDuids")), "otherDiseases", J.ja(h, "otherDiseases"));
        });
        s.on("/health/archives/disease/history/add", r -> {
            JsonObject h = doc(s, r.member("familyUserId"), "disease" + J.i(r.p, "type", 0));
            h.add("diseaseDuids", J.ja(r.p, "diseaseDuids"));
            h.add("otherDiseases", J.ja(r.p, "otherDiseases"));
            return null;
        });
        s.on("/health/archives/operation/history", r -> {
            JsonObject h = doc(s, r.member("familyUserId"), "operation");
            return J.o("operations", named(s, "operations", J.ja(h, "operationDuids")), "otherOperations", J.ja(h, "otherOperations"));
        });
        s.on("/health/archives/operation/history/add", r -> {
            JsonObject h = doc(s, r.member("familyUserId"), "operation");
            h.add("operationDuids", J.ja(r.p, "operationDuids"));
            h.add("otherOperations", J.ja(r.p, "otherOperations"));
            return null;
        });

        // ---- questionnaires (answered in H5 pages; results are what a test or the H5 flow stored)
        s.on("/questionnaire/app/page", r -> {
            String fam = r.member("familyUserId");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject q : s.content("questionnaires", null)) {
                JsonObject v = J.copy(q);
                JsonObject last = lastResult(s, fam, J.l(q, "pid", 0));
                v.addProperty("lastDate", last == null ? 0 : J.time(J.s(last, "createTime"), 0));
                out.add(v);
            }
            return J.page(out, r.p, "pid");
        });
        s.on("/questionnaire/newest/result", r -> {
            JsonObject last = lastResult(s, r.member("familyUserId"), J.l(r.p, "questionnairePid", 0));
            return last == null ? null : J.o("score", J.d(last, "score", 0), "createTime", J.dateTime(J.time(J.s(last, "createTime"), 0)),
                    "evaluationBasis", J.s(last, "evaluationBasis"), "questionnairePid", J.l(last, "questionnairePid", 0));
        });
        s.on("/questionnaire/result/history", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject res : J.sortDesc(s.content("questionnaireResults", r.member("familyUserId")), "createTime")) {
                JsonObject q = null;
                for (JsonObject x : s.content("questionnaires", null)) if (J.l(x, "pid", -1) == J.l(res, "questionnairePid", -2)) q = x;
                out.add(J.o("questionnairePid", J.l(res, "questionnairePid", 0), "questionnaireName", J.s(q, "title", ""),
                        "coverUrl", J.s(q, "coverUrl"), "createTime", J.time(J.s(res, "createTime"), 0)));
            }
            return J.page(out, r.p, "createTime");
        });

        // ---- survey reports (upload uses one interpretation from the member's paid quota)
        s.on("/check/report/upload", r -> {
            String uid = r.member("uid");
            if (!Accounts.useQuota(s, uid, "repostInterpretNumber")) throw new StandInServer.Fail(402, "no report interpretation left");
            JsonObject rep = J.o("duid", s.duid(), "pid", s.pid(), "uid", uid, "uploadTime", r.s("uploadTime"), "remarks", r.s("remarks"),
                    "pictures", r.s("pictures"), "createTime", System.currentTimeMillis());
            s.list(uid, "reports").add(rep);
            return rep;
        });
        s.on("/check/report/page", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject rep : s.list(r.member("uid"), "reports")) out.add(report(s, rep));
            JsonArray page = J.page(out, r.p, "pid");
            int size = Math.max(1, J.i(r.p, "pageSize", 50));
            return J.o("records", page, "total", out.size(), "current", J.i(r.p, "pageNum", 1), "pages", (out.size() + size - 1) / size);
        });
        s.on("/check/report/", r -> {
            for (String uid : Accounts.members(s, r.uid)) for (JsonObject rep : s.list(uid, "reports")) if (r.tail.equals(J.s(rep, "duid"))) return report(s, rep);
            throw new StandInServer.Fail(404, "no such report");
        });

        // ---- system messages and comment replies (content items may target one uid)
        s.on("/sys/message/app/user/last/message", r -> {
            List<JsonObject> l = sysMessages(s, r.member("uid"));
            if (l.isEmpty()) return null;
            JsonObject last = J.copy(l.get(0));
            last.addProperty("unReadNum", unread(l));
            return last;
        });
        s.on("/sys/message/app/user/list/message", r -> J.page(sysMessages(s, r.member("uid")), r.p, "pid"));
        s.on("/sys/message/app/user/count/unread/message", r -> unread(sysMessages(s, r.member("uid"))));
        s.on("/sys/message/app/user/read/message", r -> {
            s.list(r.uid, "read").add(J.o("duid", r.need("duid")));
            return null;
        });
        s.on("/sys/message/app/del/user/msg", r -> {
            String uid = r.member("uid");
            for (JsonObject m : sysMessages(s, uid)) s.list(uid, "deleted").add(J.o("duid", J.s(m, "duid")));
            return true;
        });
        s.on("/find/comment/reply/last/user", r -> {
            List<JsonObject> l = replies(s, r.member("uid"));
            return l.isEmpty() ? null : l.get(0);
        });
        s.on("/find/comment/reply/un/read/num", r -> unread(replies(s, r.member("uid"))));
        s.on("/find/comment/reply/list/user", r -> J.page(replies(s, r.member("uid")), r.p, "pid"));
        s.on("/find/comment/read/reply", r -> {
            s.list(r.member("uid"), "read").add(J.o("duid", r.need("duid")));
            return null;
        });

        // ---- expert consultation (expert answers are operator content "expertReplies" {userUid, msgType, msgContent})
        s.on("/expert/consulta/user/push", r -> {
            String uid = r.member("userUid");
            s.list(uid, "expert").add(J.o("pid", s.pid(), "msgMode", 1, "msgType", J.i(r.p, "msgType", 1), "msgStatus", 1,
                    "msgContent", r.s("msgContent"), "msgTime", J.dateTime(System.currentTimeMillis()), "fromUid", r.uid));
            return null;
        });
        s.on("/expert/consulta/user/records/list", r -> {
            String uid = r.member("userUid");
            List<JsonObject> all = consult(s, uid);
            doc(s, uid, "expertSeen").addProperty("replies", replyCount(all));
            return all;
        });
        s.on("/expert/consulta/user/unread/count", r -> {
            String uid = r.member("userUid", "uid");
            return Math.max(0, replyCount(consult(s, uid)) - J.i(doc(s, uid, "expertSeen"), "replies", 0));
        });

        // ---- feedback and work orders
        s.on("/client/suggest/", r -> {
            s.list(r.uid, "feedback").add(J.merge(J.o("duid", s.duid(), "uid", r.uid, "createTime", System.currentTimeMillis()), r.p));
            return null;
        });
        s.on("/work/order/addWorkOrder", r -> {
            s.list(r.member("uid"), "workOrders").add(J.merge(J.o("duid", s.duid(), "state", 0, "createTime", System.currentTimeMillis()), r.p));
            return null;
        });
    }

    // ---------------------------------------------------------------- helpers

    private static List<JsonObject> regions(StandInServer s, long parent, String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : s.content("regions", null)) {
            if (name != null ? name.equals(J.s(a, "cityName")) || name.equals(J.s(a, "shortName")) : J.l(a, "parentId", 0) == parent) out.add(a);
        }
        return out;
    }

    private static JsonObject doc(StandInServer s, String uid, String kind) {
        List<JsonObject> l = s.list(uid, "doc:" + kind);
        if (l.isEmpty()) l.add(new JsonObject());
        return l.get(0);
    }

    private static JsonArray named(StandInServer s, String kind, JsonArray duids) {
        JsonArray out = new JsonArray();
        List<String> ids = J.strings(duids);
        for (JsonObject item : s.content(kind, null)) if (ids.contains(J.s(item, "duid"))) out.add(J.o("duid", J.s(item, "duid"), "name", J.s(item, "name")));
        return out;
    }

    private static JsonObject lastResult(StandInServer s, String uid, long pid) {
        JsonObject last = null;
        for (JsonObject res : s.content("questionnaireResults", uid))
            if (J.l(res, "questionnairePid", -1) == pid && (last == null || J.time(J.s(res, "createTime"), 0) >= J.time(J.s(last, "createTime"), 0))) last = res;
        return last;
    }

    private static JsonObject report(StandInServer s, JsonObject rep) {
        JsonObject v = J.copy(rep);
        JsonArray explains = new JsonArray();
        for (JsonObject e : s.content("reportExplains", null)) if (J.s(rep, "duid").equals(J.s(e, "reportDuid"))) explains.add(e);
        v.add("explainList", explains);
        v.addProperty("isInterpret", explains.size() > 0 ? 1 : 0);
        return v;
    }

    /** Adds a system message for a user (care notifications and the like). */
    static void sysMessage(StandInServer s, String uid, String title, String content, JsonObject skip) {
        s.list(uid, "sysmsg").add(J.o("pid", s.pid(), "duid", s.duid(), "icon", null, "title", title, "content", content,
                "createTime", J.dateTime(System.currentTimeMillis()), "skipParam", skip == null ? null : skip.toString()));
    }

    private static boolean seen(StandInServer s, String uid, String list, String duid) {
        for (JsonObject o : s.list(uid, list)) if (duid.equals(J.s(o, "duid"))) return true;
        return false;
    }

    /** The user's system messages (own plus operator content), newest first, with readState. */
    private static List<JsonObject> sysMessages(StandInServer s, String uid) {
        List<JsonObject> all = new ArrayList<>(s.list(uid, "sysmsg"));
        all.addAll(s.content("systemMessages", uid));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : all) {
            String duid = J.s(m, "duid");
            if (seen(s, uid, "deleted", duid)) continue;
            JsonObject v = J.copy(m);
            v.addProperty("readState", seen(s, uid, "read", duid) ? 1 : 0);
            out.add(v);
        }
        return J.sortDesc(out, "pid");
    }

    private static List<JsonObject> replies(StandInServer s, String uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : s.content("replies", uid)) {
            JsonObject v = J.copy(m);
            v.addProperty("readState", seen(s, uid, "read", J.s(m, "duid")) ? 1 : 0);
            out.add(v);
        }
        return J.sortDesc(out, "pid");
    }

    private static int unread(List<JsonObject> l) {
        int n = 0;
        for (JsonObject m : l) if (J.i(m, "readState", 0) == 0) n++;
        return n;
    }

    private static int replyCount(List<JsonObject> l) {
        int n = 0;
        for (JsonObject m : l) if (J.i(m, "msgMode", 1) == 2) n++;
        return n;
    }

    private static List<JsonObject> consult(StandInServer s, String uid) {
        List<JsonObject> all = new ArrayList<>(s.list(uid, "expert"));
        for (JsonObject m : s.content("expertReplies", uid)) {
            JsonObject v = J.copy(m);
            if (!J.has(v, "msgMode")) v.addProperty("msgMode", 2);
            all.add(v);
        }
        all.sort((a, b) -> J.s(a, "msgTime", "").compareTo(J.s(b, "msgTime", "")));
        return all;
    }
}
