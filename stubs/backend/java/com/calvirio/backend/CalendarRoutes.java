// Stand-in for the app's backend server, which can't be had here: protocol, to-do, calendar-event,
// education, routine, survey and statistics endpoints (network/protocol, calendar, stats).
package com.calvirio.backend;

import static com.calvirio.backend.Store.obj;

import com.calvirio.backend.Http.Fail;
import com.calvirio.backend.Http.Req;
import com.calvirio.backend.Store.Checkin;
import com.calvirio.backend.Store.SurveyResponse;
import com.calvirio.backend.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class CalendarRoutes {
    private CalendarRoutes() {}

    private static final Set<String> FEEDBACK = Set.of("TooLight", "LovedIt", "JustRight", "HatedIt", "TooHeavy");
    private static final Set<String> DATA_TYPES = Set.of("Steps", "MaxSteps", "AvgDistance", "AvgKneeROM", "AvgWalkSpeed",
            "AvgStrideLength", "AvgCadence", "Education", "Questionnaire", "Routine");
    private static final Set<String> UNANSWERABLE = Set.of("Instruction", "Unknown", "SURVEY_FOOTER");
    private static final Map<String, String> ADHERENCE = Map.of(
            "EventType_Education", "Education", "EventType_Survey", "Questionnaire", "EventType_Exercises", "Routine");

    static void register(BackendServer s) {
        Store st = s.store();
        s.route("GET", "protocol/protocol", true, r -> {
            JsonObject p = r.user.protocolId == null || r.qi("ProtocolId") != r.user.protocolId ? null : st.find("protocols", r.user.protocolId);
            if (p == null) throw new Fail(404, "No such protocol");
            String type = r.query.get("EventTypeEnum");
            JsonArray events = new JsonArray();
            for (JsonElement e : p.getAsJsonArray("events"))
                if (type == null || e.getAsJsonObject().get("eventType").getAsString().equals(type)) events.add(e);
            return obj("name", p.get("name"), "events", events);
        });
        s.route("GET", "calendar/patient:todolist-for-today", true, r -> {
            r.self("UserId");
            return obj("nextEducation", null, "nextSurvey", null, "nextRoutine", null,
                    "routinesPaused", r.user.routinesPaused, "patientToDoList", todos(st, r.user));
        });
        s.route("GET", "calendar/patient/calendar-event", true, r -> {
            int id = r.qi("EventId");
            JsonObject out = obj("questionnaire", null, "routine", null, "education", null);
            switch (r.q("EventTypeEnum")) {
                case "EventType_Education" -> out.add("education", education(st, id));
                case "EventType_Exercises" -> out.add("routine", routine(st, id));
                case "EventType_Survey" -> {
                    SurveyResponse open = null;
                    for (SurveyResponse sr : r.user.surveyResponses.values()) if (sr.surveyId == id && !sr.complete) open = sr;
                    out.add("questionnaire", questionnaire(st, id, open == null ? List.of() : open.answers));
                }
                default -> throw new Fail(400, "Unknown event type");
            }
            return out;
        });
        s.route("POST", "calendar/patient:education-complete", true, r -> {
            if (r.json().has("userId") && r.json().get("userId").getAsInt() != r.user.id) throw new Fail(403, "Not allowed for this user");
            complete(st, r.user, r.need("tickSignature"), "EventType_Education");
            return obj("data", "OK");
        });
        s.route("GET", "calendar/patient:rosa-items", true, r -> {
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : st.seed.getAsJsonArray("rosaItems")) {
                JsonObject i = e.getAsJsonObject();
                items.add(obj("id", i.get("id"), "name", i.get("name"), "type", i.get("type"), "url", st.url(i.get("file").getAsString())));
            }
            return items;
        });
        s.route("POST", "calendar/patient:routine-complete", true, r -> {
            if (!FEEDBACK.contains(r.need("feedback"))) throw new Fail(400, "Unknown feedback");
            complete(st, r.user, r.need("tickSignature"), "EventType_Exercises");
            r.user.routineRecords.add(r.json());
            return obj("data", "OK");
        });
        s.route("POST", "calendar/survey-progress", true, r -> surveyProgress(st, r));
        registerStats(s);
    }

    // ---- to-do items ----

    private static String tick(JsonObject todo, LocalDate day) {
        return todo.get("eventType").getAsString().substring(10) + "-" + todo.get("eventId").getAsInt() + "-"
                + day.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** Today's to-do items with their completion state. */
    static List<JsonObject> todos(Store st, User u) {
        LocalDate today = LocalDate.now();
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : st.seed.getAsJsonArray("todos")) {
            JsonObject t = e.getAsJsonObject();
            String tick = tick(t, today), type = t.get("eventType").getAsString();
            Long done = u.completed.get(tick);
            items.add(obj("eventId", t.get("eventId"), "eventDate", today + "T" + t.get("time").getAsString(),
                    "eventName", t.get("eventName"), "eventTypeLocalized", type.substring(10), "eventTypeEnum", type,
                    "completed", done != null, "minutesSinceCompleted", done == null ? null : (System.currentTimeMillis() - done) / 60000.0,
                    "sequence", t.get("sequence"), "tickSignature", tick));
        }
        return items;
    }

    private static void complete(Store st, User u, String tick, String type) {
        for (JsonObject t : todos(st, u))
            if (t.get("tickSignature").getAsString().equals(tick) && t.get("eventTypeEnum").getAsString().equals(type)) {
                u.completed.putIfAbsent(tick, System.currentTimeMillis());
                return;
            }
        throw new Fail(400, "No task " + tick + " today");
    }

    // ---- events ----

    private static JsonObject education(Store st, int id) {
        JsonObject e = st.find("educations", id);
        if (e == null) throw new Fail(404, "No such education item");
        return obj("name", e.get("name"), "isGlobal", e.get("isGlobal"), "isEpub", e.get("isEpub"), "isVideo", e.get("isVideo"),
                "objectId", e.get("objectId"), "url", st.url(e.get("file").getAsString()));
    }

    private static JsonObject routine(Store st, int id) {
        JsonObject rt = st.find("routines", id);
        if (rt == null) throw new Fail(404, "No such routine");
        List<JsonObject> sets = new ArrayList<>();
        for (JsonElement e : rt.getAsJsonArray("sets")) {
            JsonObject x = e.getAsJsonObject();
            sets.add(obj("id", x.get("id"), "contentId", x.get("contentId"), "exercise", x.get("exercise"), "isVideoClip", x.get("isVideoClip"),
                    "reps", x.get("reps"), "thumbnailUrl", st.url(x.get("thumbnail").getAsString()), "url", st.url(x.get("file").getAsString()),
                    "unitOfMeasure", x.get("unitOfMeasure")));
        }
        return obj("id", rt.get("id"), "name", rt.get("name"), "description", rt.get("description"), "shareType", rt.get("shareType"), "sets", sets);
    }

    /** The questionnaire with the given answers filled in and conditional pages shown or hidden. */
    private static JsonObject questionnaire(Store st, int id, List<JsonObject> answers) {
        JsonObject q = st.find("questionnaires", id);
        if (q == null) throw new Fail(404, "No such survey");
        q = q.deepCopy();
        for (JsonElement pe : q.getAsJsonArray("pageList")) {
            JsonObject page = pe.getAsJsonObject();
            if (page.get("showIf") instanceof JsonObject cond) {
                boolean shown = false;
                for (JsonObject a : answers)
                    shown |= a.get("questionId").getAsInt() == cond.get("questionId").getAsInt()
                            && cond.getAsJsonArray("answerIds").contains(a.get("answerId"));
                page.addProperty("hidePage", !shown);
                page.remove("showIf");
            }
            for (JsonElement qe : page.getAsJsonArray("questions")) {
                JsonObject question = qe.getAsJsonObject();
                JsonArray actual = new JsonArray();
                for (JsonObject a : answers)
                    if (a.get("questionId").getAsInt() == question.get("questionId").getAsInt() && !skipped(a))
                        actual.add(obj("answerId", a.get("answerId"), "answerText", a.get("answerFreeformText")));
                question.add("actualAnswers", actual);
            }
        }
        return q;
    }

    private static boolean skipped(JsonObject a) { return a.has("skipped") && a.get("skipped").getAsBoolean(); }

    private static JsonObject surveyProgress(Store st, Req r) {
        User u = r.user;
        JsonObject b = r.json();
        if (!b.has("surveyId")) throw new Fail(400, "Missing surveyId");
        int surveyId = b.get("surveyId").getAsInt();
        if (st.find("questionnaires", surveyId) == null) throw new Fail(404, "No such survey");
        SurveyResponse resp;
        if (b.has("surveyResponseId") && !b.get("surveyResponseId").isJsonNull()) {
            resp = u.surveyResponses.get(b.get("surveyResponseId").getAsInt());
            if (resp == null || resp.surveyId != surveyId) throw new Fail(404, "No such survey response");
            if (resp.complete) throw new Fail(400, "This survey was already submitted.");
        } else {
            resp = new SurveyResponse();
            resp.id = st.newId();
            resp.surveyId = surveyId;
            u.surveyResponses.put(resp.id, resp);
        }
        if (b.get("surveyAnswers") instanceof JsonArray incoming) {
            Set<Integer> replaced = new HashSet<>();
            for (JsonElement a : incoming) replaced.add(a.getAsJsonObject().get("questionId").getAsInt());
            resp.answers.removeIf(a -> replaced.contains(a.get("questionId").getAsInt()));
            for (JsonElement a : incoming) resp.answers.add(a.getAsJsonObject());
        }
        JsonObject q = questionnaire(st, surveyId, resp.answers);
        boolean all = true;
        for (JsonElement pe : q.getAsJsonArray("pageList")) {
            if (pe.getAsJsonObject().get("hidePage").getAsBoolean()) continue;
            for (JsonElement qe : pe.getAsJsonObject().getAsJsonArray("questions")) {
                JsonObject question = qe.getAsJsonObject();
                if (UNANSWERABLE.contains(question.get("questionCategory").getAsString())) continue;
                boolean answered = false;
                for (JsonObject a : resp.answers) answered |= a.get("questionId").getAsInt() == question.get("questionId").getAsInt();
                all &= answered;
            }
        }
        if (b.has("isComplete") && b.get("isComplete").getAsBoolean() && all) {
            resp.complete = true;
            String tick = b.has("tickSignature") && !b.get("tickSignature").isJsonNull() ? b.get("tickSignature").getAsString() : null;
            if (surveyId == st.seed.getAsJsonObject("checkIn").get("questionnaireId").getAsInt()) {
                u.checkins.add(new Checkin(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS), painScore(st, surveyId, resp.answers)));
            } else if (tick != null) {
                complete(st, u, tick, "EventType_Survey");
            }
        }
        return obj("surveyResponseId", resp.id, "allAnswersAnswered", all, "surveyMarkedComplete", resp.complete,
                "surveyData", obj("questionnaire", q, "routine", null, "education", null));
    }

    /** First whole number among the answers: a typed value, else the chosen answer's value. */
    private static Integer painScore(Store st, int surveyId, List<JsonObject> answers) {
        for (JsonObject a : answers) {
            if (skipped(a)) continue;
            String text = a.has("answerFreeformText") && !a.get("answerFreeformText").isJsonNull() ? a.get("answerFreeformText").getAsString() : null;
            if (text != null && text.matches("\\d+")) return Integer.parseInt(text);
            for (JsonElement pe : st.find("questionnaires", surveyId).getAsJsonArray("pageList"))
                for (JsonElement qe : pe.getAsJsonObject().getAsJsonArray("questions"))
                    for (JsonElement ae : qe.getAsJsonObject().getAsJsonArray("surveyAnswers"))
                        if (ae.getAsJsonObject().get("id").getAsInt() == a.get("answerId").getAsInt()
                                && ae.getAsJsonObject().get("value").getAsString().matches("\\d+"))
                            return ae.getAsJsonObject().get("value").getAsInt();
        }
        return null;
    }

    // ---- statistics ----

    private static void registerStats(BackendServer s) {
        Store st = s.store();
        s.route("GET", "stats/last-dates", true, r -> {
            LocalDate last = r.user.steps.isEmpty() ? LocalDate.now().minusDays(30) : r.user.steps.lastKey();
            return obj("statisticLastUpdatedDates", obj("Steps", obj("latestDate", Store.dt(last.atStartOfDay()))));
        });
        s.route("POST", "stats/patient:healthkit-summary-data", true, r -> {
            if (r.json().get("data") instanceof JsonArray data) for (JsonElement e : data) {
                JsonObject d = e.getAsJsonObject();
                if (!d.has("type") || d.get("type").getAsString().equals("Steps"))
                    r.user.steps.put(LocalDate.parse(d.get("perDate").getAsString().substring(0, 10)), (int) Double.parseDouble(d.get("dataValue").getAsString()));
            }
            return obj("data", "OK");
        });
        s.route("GET", "stats/patient:statistic-details", true, r -> {
            r.self("userId");
            return statisticDetails(st, r.user);
        });
        s.route("GET", "stats/patient", true, r -> {
            r.self("PatientId");
            LocalDate from = LocalDate.parse(r.q("StartDate").substring(0, 10)), to = LocalDate.parse(r.q("EndDate").substring(0, 10));
            JsonObject out = new JsonObject();
            for (String name : r.q("MeasurementDataTypeNames").split(",")) {
                if (!DATA_TYPES.contains(name.trim())) continue;
                // One value per day from the start up to the end date (not included); days without data have no dataValue.
                Map<LocalDate, ? extends Number> days = name.trim().equals("Steps") ? r.user.steps : r.user.sensor.getOrDefault(name.trim(), new TreeMap<>());
                List<JsonObject> values = new ArrayList<>();
                for (LocalDate d = from; d.isBefore(to); d = d.plusDays(1)) {
                    JsonObject v = obj("recordedDate", Store.dt(d.atStartOfDay()));
                    if (days.get(d) != null) v.addProperty("dataValue", days.get(d));
                    values.add(v);
                }
                out.add(name.trim(), obj("values", values));
            }
            return out;
        });
    }

    private static JsonObject detail(String period, String type, Number value, Number delta, String createdDate) {
        String trend = delta == null || delta.doubleValue() == 0 ? "UNKNOWN" : delta.doubleValue() > 0 ? "Up" : "Down";
        return obj("periodType", period, "dataType", type, "dataValue", value, "deltaFromPrevious", delta, "trend", trend, "createdDate", createdDate);
    }

    /** Step figures from the uploaded steps and adherence (a fraction) from today's completed to-do items. */
    static JsonObject statisticDetails(Store st, User u) {
        LocalDate today = LocalDate.now(), surgery = u.surgeryDate();
        List<JsonObject> details = new ArrayList<>();
        if (!u.steps.isEmpty()) {
            Map.Entry<LocalDate, Integer> last = u.steps.lastEntry(), prev = u.steps.lowerEntry(last.getKey());
            details.add(detail("last-update", "Steps", last.getValue(), prev == null ? null : last.getValue() - prev.getValue(),
                    Store.dt(last.getKey().atStartOfDay())));
            if (surgery != null) {
                double pre = u.steps.headMap(surgery).values().stream().mapToInt(Integer::intValue).average().orElse(Double.NaN);
                List<Integer> post = new ArrayList<>(u.steps.tailMap(surgery).values());
                double five = post.subList(Math.max(0, post.size() - 5), post.size()).stream().mapToInt(Integer::intValue).average().orElse(Double.NaN);
                if (!Double.isNaN(pre)) details.add(detail("Pre-Surgery", "Steps", Math.round(pre), null, null));
                if (!Double.isNaN(five)) details.add(detail("5-days", "Steps", Math.round(five), null, null));
            }
        }
        // Implant-sensor figures: the last day's value and the averages over the last week and month.
        u.sensor.forEach((type, days) -> {
            Map.Entry<LocalDate, Double> last = days.lastEntry();
            details.add(detail("last-update", type, last.getValue(), null, Store.dt(last.getKey().atStartOfDay())));
            details.add(detail("1-week-avg", type, days.tailMap(today.minusDays(7)).values().stream().mapToDouble(Double::doubleValue).average().orElse(0), null, null));
            details.add(detail("1-month-avg", type, days.tailMap(today.minusDays(30)).values().stream().mapToDouble(Double::doubleValue).average().orElse(0), null, null));
        });
        List<JsonObject> todos = todos(st, u);
        ADHERENCE.forEach((eventType, dataType) -> {
            long all = todos.stream().filter(t -> t.get("eventTypeEnum").getAsString().equals(eventType)).count();
            long done = todos.stream().filter(t -> t.get("eventTypeEnum").getAsString().equals(eventType) && t.get("completed").getAsBoolean()).count();
            if (all > 0) details.add(detail("All-Days", dataType, (double) done / all, null, Store.dt(today.atStartOfDay())));
        });
        return obj("patientId", u.id, "daysSinceTilSurgery", surgery == null ? null : ChronoUnit.DAYS.between(surgery, today),
                "fromDate", u.steps.isEmpty() ? null : Store.dt(u.steps.firstKey().atStartOfDay()), "toDate", Store.dt(today.atStartOfDay()),
                "difficultyLast3Days", null, "difficultyAllDays", null, "details", details);
    }
}
