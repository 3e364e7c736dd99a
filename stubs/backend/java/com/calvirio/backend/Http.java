// Stand-in for the app's backend server, which can't be had here: request, error and envelope helpers.
package com.calvirio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Http {
    private Http() {}

    /** An error answered with the envelope: HTTP status, ErrorMessage, ErrorResult and ValidationErrors. */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonElement errorResult;
        final List<String> validation;

        Fail(int status, String message) { this(status, message, null, List.of()); }

        Fail(int status, String message, JsonElement errorResult, List<String> validation) {
            super(message);
            this.status = status;
            this.errorResult = errorResult;
            this.validation = validation;
        }
    }

    /** A raw body without the envelope (file downloads, avatars). */
    record Raw(byte[] bytes, String type) {}

    /** One multipart part. */
    record Part(String filename, String type, byte[] bytes) {}

    static byte[] envelope(int status, Object result, String error, JsonElement errorResult, List<String> validation) {
        JsonObject o = new JsonObject();
        o.addProperty("IsValid", error == null);
        o.addProperty("StatusCode", status);
        if (result != null) o.add("Result", BackendServer.GSON.toJsonTree(result));
        if (errorResult != null) o.add("ErrorResult", errorResult);
        o.addProperty("ErrorMessage", error);
        JsonArray v = new JsonArray();
        for (String m : validation) {
            JsonObject e = new JsonObject();
            e.addProperty("Message", m);
            v.add(e);
        }
        o.add("ValidationErrors", v);
        return BackendServer.GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    static final class Req {
        final HttpExchange ex;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        String pathId;
        Store.User user;
        JsonObject claims;
        private JsonObject json;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) query.put(dec(pair.substring(0, i)), dec(pair.substring(i + 1)));
            }
            body = ex.getRequestBody().readAllBytes();
        }

        private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        String q(String name) {
            String v = query.get(name);
            if (v == null || v.isEmpty()) throw new Fail(400, "Missing query parameter " + name);
            return v;
        }

        int qi(String name) {
            try { return Integer.parseInt(q(name)); } catch (NumberFormatException e) { throw new Fail(400, "Bad " + name); }
        }

        /** The query parameter names the calling user (patient id); anyone else is refused. */
        void self(String name) {
            if (qi(name) != user.id) throw new Fail(403, "Not allowed for this user");
        }

        JsonObject json() {
            if (json == null) {
                String s = new String(body, StandardCharsets.UTF_8).trim();
                try {
                    json = s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Fail(400, "The request body is not a JSON object");
                }
            }
            return json;
        }

        /** The body key's string, or null. */
        String str(String key) {
            JsonElement e = json().get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        String need(String key) {
            String v = str(key);
            if (v == null || v.isBlank()) throw new Fail(400, "Missing " + key);
            return v;
        }

        boolean bool(String key) {
            JsonElement e = json().get(key);
            return e != null && !e.isJsonNull() && e.getAsBoolean();
        }

        /** Parts of a multipart/form-data body by part name. */
        Map<String, Part> multipart() {
            Map<String, Part> parts = new HashMap<>();
            String ct = header("Content-Type");
            int b = ct == null ? -1 : ct.indexOf("boundary=");
            if (b < 0) return parts;
            String boundary = "--" + ct.substring(b + 9).replace("\"", "").split(";")[0].trim();
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String chunk : all.split(java.util.regex.Pattern.quote(boundary))) {
                int h = chunk.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = chunk.substring(0, h);
                String data = chunk.substring(h + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                String name = attr(head, "name"), file = attr(head, "filename"), type = "application/octet-stream";
                for (String line : head.split("\r\n"))
                    if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
                if (name != null) parts.put(name, new Part(file, type, data.getBytes(StandardCharsets.ISO_8859_1)));
            }
            return parts;
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) i = head.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int s = i + key.length() + 3;
            return head.substring(s, head.indexOf('"', s));
        }
    }
}
