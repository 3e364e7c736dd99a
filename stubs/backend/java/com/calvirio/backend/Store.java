// Stand-in for the app's backend server, which can't be had here: the in-memory store, seeded from seed.json.
package com.calvirio.backend;

import static com.calvirio.backend.BackendServer.GSON;

import com.calvirio.backend.Http.Fail;
import com.calvirio.backend.Http.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Everything the replacement server knows. Handlers run one at a time (the server locks on this
 * object), so plain collections are used; tests that read state while the app runs may lock too.
 */
public final class Store {
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final byte[] MP4 = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'};

    public final JsonObject seed;
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, byte[]> avatars = new HashMap<>();
    public final Map<String, FileData> files = new HashMap<>();
    /** Message threads: every message keeps the patient id of its thread. */
    public final List<JsonObject> messages = new ArrayList<>();
    /** Uploaded message assets: object id to file name. */
    public final Map<Integer, String> assets = new HashMap<>();
    final Map<String, Activation> activations = new HashMap<>();
    final Set<String> revoked = new HashSet<>();
    private final Map<String, String> codes = new LinkedHashMap<>();
    private String lastCode;
    final Jwt jwt = new Jwt();
    final SecureRandom random = new SecureRandom();
    private int nextId = 9000;
    final String host;

    public record FileData(byte[] bytes, String type) {}

    public record Checkin(LocalDateTime time, Integer painScore) {}

    static final class Activation {
        final int userId;
        final String mode, code;
        final long created = System.currentTimeMillis();
        int attempts;

        Activation(int userId, String mode, String code) { this.userId = userId; this.mode = mode; this.code = code; }
    }

    public static final class SurveyResponse {
        public int id, surveyId;
        public List<JsonObject> answers = new ArrayList<>();
        public boolean complete;
    }

    /** A user from the seed; fields after the seed ones hold what the app has sent since. */
    public static final class User {
        public int id, languageId = 1, careTeamId, surgeonId;
        public Integer protocolId, surgeryDayOffset;
        public String username, password, passcode, phoneCountryCode, phoneNumber, dateOfBirth, email, postalCode,
                firstName, lastName, passwordStatus = "Valid", userType = "Patient";
        public List<String> features = new ArrayList<>(), registrationSteps = new ArrayList<>();
        public boolean trustedDevice, clinicalStudy, routinesPaused;
        Map<String, Integer> stepOffsets = new HashMap<>();
        /** Implant-sensor figures by day offset, then by wire data type (MaxSteps, AvgKneeROM, ...). */
        Map<String, Map<String, Double>> sensorOffsets = new HashMap<>();
        List<JsonObject> checkinOffsets = new ArrayList<>();
        List<String> signedPolicies = new ArrayList<>();

        public transient boolean photoStepDone;
        public transient int failedLogins;
        public transient String fcmId;
        public transient JsonObject device;
        /** Policy sign-offs by wire type: {optOut, dismissed, date}. */
        public transient Map<String, JsonObject> signOffs = new LinkedHashMap<>();
        /** Completed to-do items: tick signature to completion time (ms). */
        public transient Map<String, Long> completed = new LinkedHashMap<>();
        public transient Map<Integer, SurveyResponse> surveyResponses = new LinkedHashMap<>();
        public transient List<Checkin> checkins = new ArrayList<>();
        public transient List<JsonObject> routineRecords = new ArrayList<>();
        /** Daily step counts. */
        public transient TreeMap<LocalDate, Integer> steps = new TreeMap<>();
        /** Daily implant-sensor figures by wire data type. */
        public transient Map<String, TreeMap<LocalDate, Double>> sensor = new TreeMap<>();

        public LocalDate surgeryDate() { return surgeryDayOffset == null ? null : LocalDate.now().plusDays(surgeryDayOffset); }
    }

    Store(String host) throws IOException {
        this.host = host;
        try (InputStream in = BackendServer.resource("seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        LocalDateTime now = LocalDateTime.now();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = GSON.fromJson(e, User.class);
            u.photoStepDone = !u.registrationSteps.contains("UploadPhoto");
            for (String type : u.signedPolicies) u.signOffs.put(type, obj("optOut", false, "dismissed", false, "date", dt(now)));
            u.stepOffsets.forEach((day, n) -> u.steps.put(LocalDate.now().plusDays(Integer.parseInt(day)), n));
            u.sensorOffsets.forEach((day, m) -> m.forEach((type, v) ->
                    u.sensor.computeIfAbsent(type, k -> new TreeMap<>()).put(LocalDate.now().plusDays(Integer.parseInt(day)), v)));
            for (JsonObject c : u.checkinOffsets)
                u.checkins.add(new Checkin(now.toLocalDate().plusDays(c.get("dayOffset").getAsInt())
                        .atTime(c.get("hour").getAsInt(), 0), c.get("painScore").getAsInt()));
            users.put(u.id, u);
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            addMessage(m.get("patientId").getAsInt(), m.get("fromId").getAsInt(), m.get("text").getAsString(), null,
                    now.minusMinutes(m.get("minutesAgo").getAsLong()));
        }
        for (JsonElement e : seed.getAsJsonArray("videoVisits"))
            e.getAsJsonObject().addProperty("startEpoch",
                    System.currentTimeMillis() + e.getAsJsonObject().get("startInMinutes").getAsLong() * 60000);
        for (JsonElement e : seed.getAsJsonArray("files")) makeFile(e.getAsJsonObject());
    }

    // ---- what tests and the start runner read ----

    public User user(int id) { return users.get(id); }

    public User userByName(String name) {
        return users.values().stream().filter(u -> u.username != null && u.username.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The code of the last activation SMS that would have been sent. */
    public synchronized String lastActivationCode() { return lastCode; }

    /** The last code sent to a phone ("+" country code and number, e.g. "+12015550187") or a username. */
    public synchronized String activationCode(String phoneOrUser) { return codes.get(phoneOrUser); }

    // ---- helpers for the routes ----

    static String dt(LocalDateTime t) { return DT.format(t); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    JsonObject find(String list, int id) {
        for (JsonElement e : seed.getAsJsonArray(list))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    int newId() { return ++nextId; }

    /** Absolute download address of a served file; the segment after "assets" is the app's cache id. */
    String url(String file) {
        return "https://" + host + "/files/assets/" + file.substring(0, file.lastIndexOf('.')) + "/" + file;
    }

    String languageCode(User u) {
        for (JsonElement e : seed.getAsJsonArray("languages"))
            if (e.getAsJsonObject().get("id").getAsInt() == u.languageId) return e.getAsJsonObject().get("code").getAsString();
        return "en-US";
    }

    void authenticate(Req r) {
        String h = r.header("Authorization");
        JsonObject c = h != null && h.startsWith("Bearer ") ? jwt.verify(h.substring(7).trim()) : null;
        if (c == null || revoked.contains(c.get("jti").getAsString()))
            throw new Fail(401, "Your session has ended. Please log in again.");
        r.claims = c;
        r.user = users.get(Integer.parseInt(c.get("UserId").getAsString()));
        if (r.user == null) throw new Fail(401, "Unknown user");
    }

    /** First registration step not done yet, or RegistrationComplete. */
    String nextStep(User u) {
        for (String step : u.registrationSteps) {
            boolean done = switch (step) {
                case "PrivacyPolicy" -> u.signOffs.containsKey("UserPolicy_Privacy_Policy");
                case "AcceptEULA" -> u.signOffs.containsKey("UserPolicy_End_User_License_Agreement");
                case "GlobalConsent" -> u.signOffs.containsKey("UserPolicy_Global_Consent");
                case "UserName" -> u.username != null;
                case "Password" -> u.password != null || u.passcode != null;
                case "EmailPostalCode" -> u.email != null;
                case "UploadPhoto" -> u.photoStepDone;
                default -> true;
            };
            if (!done) return step;
        }
        return "RegistrationComplete";
    }

    boolean registered(User u) { return nextStep(u).equals("RegistrationComplete"); }

    /** A session token with the claims the app reads (utils/ZimmerJwt.kt). */
    String token(User u, String workflow) {
        boolean registered = registered(u);
        long now = System.currentTimeMillis() / 1000;
        JsonObject c = obj("sub", String.valueOf(u.id), "jti", UUID.randomUUID().toString(), "iat", now, "exp", now + 86400,
                "UserId", String.valueOf(u.id), "UserType", u.userType, "ClientFeature", u.features,
                "PasswordStatus", u.passwordStatus, "RegistrationStatus", registered ? "Registered" : "Unregistered",
                "UserLanguage", languageCode(u), "PatientInClinicalStudy", u.clinicalStudy,
                "PhoneCountryCode", u.phoneCountryCode, "PhoneNumber", u.phoneNumber);
        if (u.email != null) c.addProperty("Email", u.email);
        if (!registered || "RegistrationWorkflow".equals(workflow)) c.addProperty("RegistrationWorkflow", "RegistrationWorkflow");
        if (registered && u.trustedDevice) c.addProperty("FullAccess", "FullAccess");
        if ("ForgotPasswordWorkflow".equals(workflow) || "ForgotUsernameWorkflow".equals(workflow)) c.addProperty(workflow, workflow);
        return jwt.sign(c);
    }

    /** Makes and keeps a 6-digit code for the user's phone; the SMS is this line on stdout. */
    synchronized String sendActivationCode(User u, String mode) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        String requestId = UUID.randomUUID().toString();
        activations.put(requestId, new Activation(u.id, mode, code));
        String phone = "+" + u.phoneCountryCode + u.phoneNumber;
        codes.put(phone, code);
        if (u.username != null) codes.put(u.username, code);
        lastCode = code;
        System.out.println("ACTIVATION CODE " + phone + ": " + code);
        return requestId;
    }

    public JsonObject addMessage(int patientId, int fromId, String text, String mediaFile, LocalDateTime at) {
        JsonObject from = person(fromId);
        JsonObject m = obj("messageId", newId(), "patientId", patientId, "fromId", fromId, "message", text,
                "createdDate", dt(at), "fromLastName", from.get("lastName"), "fromFirstName", from.get("firstName"),
                "fromHasAvatar", false, "mediaUrl", mediaFile == null ? null : url(mediaFile),
                "mediaContentType", mediaFile == null ? null : files.get(mediaFile).type(), "read", fromId == patientId);
        messages.add(m);
        return m;
    }

    /** A patient or care-team member by id: firstName, lastName. */
    JsonObject person(int id) {
        User u = users.get(id);
        if (u != null) return obj("firstName", u.firstName, "lastName", u.lastName);
        for (Map.Entry<String, JsonElement> team : seed.getAsJsonObject("careTeams").entrySet())
            for (JsonElement m : team.getValue().getAsJsonArray())
                if (m.getAsJsonObject().get("id").getAsInt() == id) return m.getAsJsonObject();
        return obj("firstName", null, "lastName", null);
    }

    // ---- served files, made at start-up ----

    private void makeFile(JsonObject f) throws IOException {
        String name = f.get("name").getAsString();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (name.endsWith(".epub")) {
            epub(bos, f.get("title").getAsString(), f.getAsJsonArray("text"));
            files.put(name, new FileData(bos.toByteArray(), "application/epub+zip"));
        } else if (name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            var g = img.createGraphics();
            g.setColor(new Color(0x00838F));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ImageIO.write(img, "png", bos);
            files.put(name, new FileData(bos.toByteArray(), "image/png"));
        } else {
            files.put(name, new FileData(MP4, "video/mp4"));
        }
    }

    private static void epub(ByteArrayOutputStream bos, String title, JsonArray text) throws IOException {
        StringBuilder body = new StringBuilder();
        for (JsonElement p : text) body.append("<p>").append(p.getAsString()).append("</p>");
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry m = new ZipEntry("mimetype");
            CRC32 crc = new CRC32();
            crc.update(mime);
            m.setMethod(ZipEntry.STORED);
            m.setSize(mime.length);
            m.setCrc(crc.getValue());
            zip.putNextEntry(m);
            zip.write(mime);
            zipText(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            zipText(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">" + title + "</dc:identifier><dc:title>" + title
                    + "</dc:title><dc:language>en</dc:language></metadata><manifest><item id=\"index\" href=\"index.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine><itemref idref=\"index\"/></spine></package>");
            zipText(zip, "OEBPS/index.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                    + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
        }
    }

    private static void zipText(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
