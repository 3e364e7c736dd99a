// Stand-in for the app's backend server, which can't be had here: preamble, login, activation, username,
// password and user-policy endpoints (network/login, network/security).
package com.calvirio.backend;

import static com.calvirio.backend.Store.obj;

import com.calvirio.backend.Http.Fail;
import com.calvirio.backend.Http.Req;
import com.calvirio.backend.Store.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SecurityRoutes {
    private SecurityRoutes() {}

    /** Newer policy types also answer the activity checks made with their old names. */
    private static final Map<String, String> OLD_NAMES = Map.of(
            "UserPolicy_Safety_Info", "SafetyInfo",
            "UserPolicy_Messaging_Disclaimer", "Messaging",
            "PrivacyPolicy_Addtocalendar_Disclaimer", "Add To Calendar Disclaimer");
    private static final String OK = "OK";

    static void register(BackendServer s) {
        Store st = s.store();
        s.route("GET", "login/preamble", false, r -> preamble(s));
        s.route("POST", "login/login", false, r -> login(st, r));
        s.route("POST", "login/logout", true, r -> {
            st.revoked.add(r.claims.get("jti").getAsString());
            return obj("date", Store.dt(LocalDateTime.now()));
        });
        s.route("POST", "security/login-process", true, r -> obj("nextStep", st.nextStep(r.user)));
        s.route("POST", "security/activation-code:send", false, r -> sendCode(st, r));
        s.route("POST", "security/activation-code:validate", false, r -> validateCode(st, r));
        s.route("GET", "security/username", true, r -> {
            if (r.user.username == null) throw new Fail(404, "No username has been set.");
            return obj("userName", r.user.username);
        });
        s.route("POST", "security/username:validate", true, r -> checkUsername(st, r.user, r.need("userName")));
        s.route("POST", "security/username", true, r -> {
            String name = r.need("userName");
            JsonObject check = checkUsername(st, r.user, name);
            if (!check.get("isValid").getAsBoolean()) throw new Fail(400, check.getAsJsonArray("errorList").get(0).getAsString());
            r.user.username = name;
            return obj("data", OK);
        });
        s.route("POST", "security/password:validate", true, r -> checkPassword(r.user, r.need("password")));
        s.route("POST", "security/password", true, r -> {
            String pw = r.need("password");
            JsonObject check = checkPassword(r.user, pw);
            if (!check.get("isValid").getAsBoolean()) throw new Fail(400, check.getAsJsonArray("errorList").get(0).getAsString());
            if (usesPasscode(r.user) && pw.matches("\\d{4}")) r.user.passcode = pw;
            else r.user.password = pw;
            r.user.passwordStatus = "Valid";
            return obj("data", OK);
        });
        s.route("GET", "security/user-policy:info", true, r -> policy(st, r.user, current(r.q("PolicyType")), r.q("PolicyType")));
        s.route("POST", "security/user-policy:sign-off", true, r -> {
            String type = current(r.need("policyType"));
            if (!st.seed.getAsJsonObject("policies").has(type)) throw new Fail(400, "Unknown policy type " + type);
            r.user.signOffs.put(type, obj("optOut", r.bool("optOut"), "dismissed", r.bool("dismissed"),
                    "date", Store.dt(LocalDateTime.now())));
            return obj("data", OK);
        });
        s.route("GET", "security/user-policy:activity", true, r -> {
            r.self("UserId");
            List<JsonObject> list = new ArrayList<>();
            for (String type : r.user.signOffs.keySet()) {
                list.add(policy(st, r.user, type, type));
                if (OLD_NAMES.containsKey(type)) list.add(policy(st, r.user, type, OLD_NAMES.get(type)));
            }
            return list;
        });
    }

    private static String current(String type) {
        for (Map.Entry<String, String> e : OLD_NAMES.entrySet()) if (e.getValue().equals(type)) return e.getKey();
        return type;
    }

    private static JsonObject preamble(BackendServer s) {
        Set<String> countries = new LinkedHashSet<>();
        for (JsonElement c : s.store().seed.getAsJsonArray("countries")) countries.add(c.getAsString());
        if (!Locale.getDefault().getCountry().isEmpty()) countries.add(Locale.getDefault().getCountry());
        return obj("apiVersion", s.store().seed.get("apiVersion"), "androidVersion", s.store().seed.get("androidVersion"),
                "regionalServers", List.of(obj("countryCodes", countries, "hostname", s.host())));
    }

    private static JsonObject login(Store st, Req r) {
        String name = r.need("userName"), pw = r.need("password");
        User u = st.userByName(name);
        boolean ok = u != null && (pw.equals(u.password) || (usesPasscode(u) && pw.equals(u.passcode)));
        if (!ok) {
            String msg = "The username or password is incorrect.";
            int tries = u == null ? 1 : ++u.failedLogins;
            throw new Fail(401, msg, obj("isValid", false, "numberOfQueries", tries, "message", msg, "jwt", null, "userId", null), List.of());
        }
        u.failedLogins = 0;
        if (r.json().get("deviceInfo") instanceof JsonObject d) u.device = d;
        return obj("isValid", true, "numberOfQueries", 0, "message", "", "jwt", st.token(u, null), "userId", String.valueOf(u.id));
    }

    private static boolean usesPasscode(User u) { return u.features.contains("SimplePatientPasscode"); }

    private static Fail invalid(String message) { return new Fail(400, message, null, List.of(message)); }

    private static JsonObject sendCode(Store st, Req r) {
        String mode = r.need("mode");
        String cc = digits(r.str("countryCode")), phone = digits(r.str("phoneNumber"));
        User u = null;
        switch (mode) {
            case "registration", "forgot_username" -> {
                LocalDate dob;
                try {
                    dob = LocalDate.of(r.json().get("year").getAsInt(), r.json().get("month").getAsInt(), r.json().get("day").getAsInt());
                } catch (RuntimeException e) {
                    throw invalid("Enter your date of birth.");
                }
                for (User c : st.users.values())
                    if (c.phoneCountryCode.equals(cc) && c.phoneNumber.equals(phone) && LocalDate.parse(c.dateOfBirth).equals(dob)) u = c;
                if (u == null) throw invalid("We could not find a patient with this phone number and date of birth.");
                if (mode.equals("registration") && st.registered(u)) throw invalid("This account is already active. Please log in.");
                if (mode.equals("forgot_username") && u.username == null) throw invalid("This account has not been activated yet.");
            }
            case "forgot_password" -> {
                u = st.userByName(r.need("userName"));
                if (u == null || !u.phoneCountryCode.equals(cc) || !u.phoneNumber.equals(phone))
                    throw invalid("We could not find an account with this username and phone number.");
            }
            case "device_or_ip" -> {
                st.authenticate(r);
                u = r.user;
            }
            default -> throw invalid("Unknown mode " + mode);
        }
        return obj("requestID", st.sendActivationCode(u, mode));
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    private static JsonObject validateCode(Store st, Req r) {
        String id = r.need("requestID");
        Store.Activation a = st.activations.get(id);
        if (a == null || System.currentTimeMillis() - a.created > 15 * 60_000)
            throw invalid("This code has expired. Please ask for a new code.");
        if (!a.code.equals(r.need("securityCode").trim())) {
            if (++a.attempts >= 5) st.activations.remove(id);
            throw invalid("The code is not correct.");
        }
        st.activations.remove(id);
        User u = st.user(a.userId);
        u.trustedDevice = true;
        String workflow = switch (a.mode) {
            case "registration" -> "RegistrationWorkflow";
            case "forgot_username" -> "ForgotUsernameWorkflow";
            case "forgot_password" -> "ForgotPasswordWorkflow";
            default -> null;
        };
        return obj("jwt", st.token(u, workflow));
    }

    private static JsonObject checkUsername(Store st, User me, String name) {
        boolean tooShort = name.length() < 6, tooLong = name.length() > 50, spaces = name.contains(" ");
        boolean special = !name.replace(" ", "").matches("[A-Za-z0-9._@-]*");
        User other = st.userByName(name);
        boolean taken = other != null && other != me;
        boolean reserved = false;
        for (JsonElement e : st.seed.getAsJsonArray("reservedUsernames")) reserved |= e.getAsString().equalsIgnoreCase(name);
        List<String> errors = new ArrayList<>();
        if (tooShort) errors.add("Use at least 6 characters.");
        if (tooLong) errors.add("Use at most 50 characters.");
        if (spaces) errors.add("Do not use spaces.");
        if (special) errors.add("Use only letters, numbers and . _ - @");
        if (taken) errors.add("This username is taken.");
        if (reserved) errors.add("This username is not allowed.");
        return obj("isValid", errors.isEmpty(), "notUniqueSuggestion", taken ? name + (100 + st.random.nextInt(900)) : null,
                "errorList", errors, "notLongEnough", tooShort, "hasSpecialCharacter", special, "isNotUnique", taken,
                "isReserved", reserved, "hasSpaces", spaces, "tooLong", tooLong);
    }

    private static JsonObject checkPassword(User u, String pw) {
        boolean passcode = usesPasscode(u) && pw.matches("\\d{4}");
        boolean length = !passcode && pw.length() < 8, upper = !passcode && !pw.matches(".*[A-Z].*"),
                lower = !passcode && !pw.matches(".*[a-z].*"), number = !passcode && !pw.matches(".*\\d.*"),
                special = !passcode && !pw.matches(".*[^A-Za-z0-9].*"), badSpecial = pw.matches(".*[\\s\"'<>].*"),
                recent = pw.equals(passcode ? u.passcode : u.password), onlyNumbers = !passcode && pw.matches("\\d+");
        List<String> errors = new ArrayList<>();
        if (length) errors.add("Use at least 8 characters.");
        if (upper) errors.add("Add an upper-case letter.");
        if (lower) errors.add("Add a lower-case letter.");
        if (number) errors.add("Add a number.");
        if (special) errors.add("Add a special character.");
        if (badSpecial) errors.add("Do not use spaces, quotes or angle brackets.");
        if (recent) errors.add("Choose one you have not used recently.");
        if (onlyNumbers) errors.add("Do not use only numbers.");
        return obj("isValid", errors.isEmpty(), "errorList", errors, "notLongEnough", length, "noUpperCaseLetter", upper,
                "noLowerCaseLetter", lower, "noNumber", number, "noSpecialCharacter", special,
                "invalidSpecialCharacter", badSpecial, "passwordTooRecentlyUser", recent, "notOnlyNumbers", onlyNumbers);
    }

    /** UserPolicyResponse for the seeded policy of the given type, reported under wireType. */
    private static JsonObject policy(Store st, User u, String type, String wireType) {
        JsonObject p = st.seed.getAsJsonObject("policies").getAsJsonObject(type);
        if (p == null) throw new Fail(404, "No policy of type " + type);
        JsonObject signed = u.signOffs.get(type);
        return obj("id", p.get("id"), "description", p.get("description"), "type", wireType,
                "dismissed", signed != null && signed.get("dismissed").getAsBoolean(),
                "consented", signed != null && !signed.get("optOut").getAsBoolean());
    }
}
