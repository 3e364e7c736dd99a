// Stand-in for the app's backend server, which can't be had here: patient, config, avatar, care-team,
// message, asset and video-visit endpoints (network/patient, config, clinician, message, videovisit).
package com.calvirio.backend;

import static com.calvirio.backend.Store.obj;

import com.calvirio.backend.Http.Fail;
import com.calvirio.backend.Http.Part;
import com.calvirio.backend.Http.Raw;
import com.calvirio.backend.Store.Checkin;
import com.calvirio.backend.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class PatientRoutes {
    private PatientRoutes() {}

    static void register(BackendServer s) {
        Store st = s.store();
        s.route("GET", "patient/patient", true, r -> {
            r.self("PatientId");
            return patient(st, r.user);
        });
        s.route("GET", "patient/config", true, r -> {
            JsonObject c = st.seed.getAsJsonObject("patientConfig").deepCopy();
            JsonObject f = c.getAsJsonObject("features");
            f.addProperty("isPainTrackingEnabled", f.get("isPainTrackingEnabled").getAsBoolean() && r.user.features.contains("PainTracking"));
            f.addProperty("isMessagingEnabled", f.get("isMessagingEnabled").getAsBoolean() && r.user.features.contains("Messaging"));
            c.getAsJsonObject("protocols").addProperty("isProtocolAssigned", r.user.protocolId != null);
            return c;
        });
        s.route("GET", "patient/alerts", true, r -> st.seed.get("alerts"));
        s.route("POST", "patient/device-id", true, r -> {
            r.user.fcmId = r.need("fcm_id");
            return obj("data", "OK");
        });
        s.route("PUT", "patient/email-postalcode", true, r -> {
            String email = r.need("email"), postal = r.str("postalCode");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Enter a valid email address.");
            r.user.email = email;
            r.user.postalCode = postal;
            return obj("data", "OK");
        });
        s.route("GET", "user/avatar", true, r -> {
            byte[] png = st.avatars.get(r.qi("userId"));
            if (png == null) throw new Fail(404, "No avatar");
            return new Raw(png, "image/png");
        });
        s.route("POST", "user/avatar", true, r -> {
            r.self("userId");
            Part p = r.multipart().get("FilePayLoad");
            if (p != null && p.bytes().length > 0) st.avatars.put(r.user.id, p.bytes());
            r.user.photoStepDone = true;
            return obj("data", "OK");
        });
        s.route("DELETE", "user/avatar", true, r -> {
            r.self("userId");
            st.avatars.remove(r.user.id);
            return obj("data", "OK");
        });
        s.route("GET", "config/country-configuration", true, r -> st.seed.get("countryConfiguration"));
        s.route("GET", "config/languages", true, r -> obj("languages", st.seed.get("languages")));
        s.route("PUT", "config/language", true, r -> {
            int id = r.json().has("language") ? r.json().get("language").getAsInt() : -1;
            boolean known = false;
            for (JsonElement l : st.seed.getAsJsonArray("languages")) known |= l.getAsJsonObject().get("id").getAsInt() == id;
            if (!known) throw new Fail(400, "Unknown language");
            r.user.languageId = id;
            return obj("data", "OK");
        });
        s.route("GET", "clinician/care-team", true, r -> {
            if (r.qi("Id") != r.user.careTeamId) throw new Fail(404, "No such care team");
            return obj("teamMembers", st.seed.getAsJsonObject("careTeams").get(String.valueOf(r.user.careTeamId)));
        });
        registerMessages(s, st);
        s.route("GET", "video-visit/video-visits", true, r -> {
            List<JsonObject> visits = new ArrayList<>();
            for (JsonElement e : st.seed.getAsJsonArray("videoVisits")) {
                JsonObject v = e.getAsJsonObject();
                if (v.get("patientId").getAsInt() != r.user.id) continue;
                JsonObject out = v.deepCopy();
                for (String k : List.of("patientId", "startInMinutes", "startEpoch")) out.remove(k);
                out.addProperty("scheduledStartDateTime", DateTimeFormatter.ISO_INSTANT.format(
                        Instant.ofEpochMilli(v.get("startEpoch").getAsLong()).truncatedTo(ChronoUnit.SECONDS)));
                visits.add(out);
            }
            return obj("videoVisits", visits);
        });
        s.route("GET", "video-visit/video-visit/{id}/token", true, r -> {
            for (JsonElement e : st.seed.getAsJsonArray("videoVisits")) {
                JsonObject v = e.getAsJsonObject();
                if (v.get("patientId").getAsInt() == r.user.id && v.get("videoVisitId").getAsString().equals(r.pathId)) {
                    long now = System.currentTimeMillis() / 1000;
                    return obj("token", st.jwt.sign(obj("identity", "patient_user_" + r.user.id, "room", "VideoVisit_" + r.pathId,
                            "iat", now, "exp", now + 3600)));
                }
            }
            throw new Fail(404, "No such video visit");
        });
    }

    private static void registerMessages(BackendServer s, Store st) {
        s.route("GET", "message/thread-by-user", true, r -> {
            int page = r.qi("page");
            int size = r.qi("pageSize");
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject m : st.messages) if (m.get("patientId").getAsInt() == r.user.id) mine.add(view(st, m));
            mine.sort(Comparator.comparing((JsonObject m) -> m.get("createdDate").getAsString()).reversed());
            int from = Math.min(page * size, mine.size());
            return obj("messages", mine.subList(from, Math.min(from + size, mine.size())));
        });
        s.route("POST", "message/message", true, r -> {
            String text = r.str("message");
            String dataId = r.str("dataId");
            String file = dataId == null || dataId.equals("0") || dataId.isEmpty() ? null : st.assets.get(Integer.parseInt(dataId));
            if (file == null && dataId != null && !dataId.equals("0") && !dataId.isEmpty()) throw new Fail(400, "Unknown asset " + dataId);
            if (file == null && (text == null || text.isBlank())) throw new Fail(400, "The message is empty.");
            return view(st, st.addMessage(r.user.id, r.user.id, text == null ? "" : text, file, LocalDateTime.now()));
        });
        s.route("GET", "message/message:unread", true, r -> {
            int n = 0;
            for (JsonObject m : st.messages) if (m.get("patientId").getAsInt() == r.user.id && !m.get("read").getAsBoolean()) n++;
            return obj("count", n);
        });
        s.route("POST", "message/mark-multiple-read", true, r -> {
            List<String> ids = new ArrayList<>();
            if (r.json().get("messageUserIdList") instanceof JsonArray a) for (JsonElement e : a) ids.add(e.getAsString());
            for (JsonObject m : st.messages)
                if (m.get("patientId").getAsInt() == r.user.id && ids.contains(m.get("messageId").getAsString())) m.addProperty("read", true);
            return obj("data", "OK");
        });
        s.route("POST", "assets/asset", true, r -> {
            Part p = r.multipart().get("FilePayLoad");
            if (p == null || p.bytes().length == 0) throw new Fail(400, "No file in FilePayLoad");
            int id = st.newId();
            String ext = p.type().contains("mp4") ? "mp4" : p.type().contains("png") ? "png" : "jpeg";
            String name = "asset-" + id + "." + ext;
            st.files.put(name, new Store.FileData(p.bytes(), p.type()));
            st.assets.put(id, name);
            return obj("objectId", id);
        });
    }

    private static JsonObject view(Store st, JsonObject m) {
        JsonObject v = m.deepCopy();
        v.addProperty("fromHasAvatar", st.avatars.containsKey(m.get("fromId").getAsInt()));
        v.remove("patientId");
        v.remove("read");
        return v;
    }

    static JsonObject patient(Store st, User u) {
        LocalDate today = LocalDate.now(), surgery = u.surgeryDate();
        String[] lang = st.languageCode(u).split("-");
        JsonObject ci = st.seed.getAsJsonObject("checkIn");
        int max = ci.get("maxResponsesPerDay").getAsInt();
        int todayCount = (int) u.checkins.stream().filter(c -> c.time().toLocalDate().equals(today)).count();
        Checkin last = u.checkins.isEmpty() ? null : u.checkins.get(u.checkins.size() - 1);
        boolean tracking = u.features.contains("PainTracking");
        JsonObject pain = obj("checkinRequired", tracking && todayCount == 0, "checkinAllowed", tracking && todayCount < max,
                "lastPainScore", last == null ? null : last.painScore(), "questionnaireId", ci.get("questionnaireId"),
                "lastCheckin", last == null ? null : OffsetDateTime.of(last.time(), ZoneId.systemDefault().getRules()
                        .getOffset(last.time())).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                "todoTickSignature", checkinTick(today), "todoDateTime", today + "T" + ci.get("time").getAsString(),
                "maxResponsesPerDay", max, "currentCheckinCount", todayCount);
        return obj("showROSAEducation", st.seed.getAsJsonObject("patientConfig").getAsJsonObject("features").get("hasROSAEducationContent"),
                "firstName", u.firstName, "lastName", u.lastName, "hasAvatar", st.avatars.containsKey(u.id),
                "careTeamId", u.careTeamId, "surgeonId", u.surgeonId, "protocolId", u.protocolId,
                "procedureDate", surgery == null ? "0001-01-01T00:00:00" : Store.dt(surgery.atStartOfDay()),
                "daysSinceUntilSurgery", surgery == null ? null : ChronoUnit.DAYS.between(surgery, today),
                "languageCode", lang[0] + "-" + lang[1], "languageLocale", lang[0], "languageRegion", lang[1],
                "userName", u.username, "painAndOpioidData", pain);
    }

    static String checkinTick(LocalDate day) { return "Checkin-" + day.format(DateTimeFormatter.BASIC_ISO_DATE); }
}
