package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the app's backend, which can't be had here: a small server on the JDK's HTTP server,
 * listening on 127.0.0.1 only, that serves every URL com.brilerio.qtecg.server.ServerClient builds.
 * It issues and checks OAuth tokens, signs in the users of users.json, answers the configuration request
 * from configurations.json, keeps patients, notes and selections in memory, keeps uploads on disk, and
 * makes each upload's report (a PDF of lead II with the heart rate it computes) and results JSON.
 * Run: java stubs.server.BackendStandIn PORT [STORAGE_DIR]. The app reaches it through its endpoint
 * setting (Local dev / On-prem) set to http://127.0.0.1:PORT/.
 */
public class BackendStandIn {
    /** Samples a second of the uploaded leads: the recorder's 10 s strips hold 10000 samples. */
    static final int SAMPLE_RATE = 1000;
    static final int EXPIRES_IN = 3600;

    private final Gson gson = new Gson();
    private HttpServer server;
    private final File store;
    private final JsonObject accounts = read("users.json");
    private final JsonObject configurations = read("configurations.json");
    private ExecutorService reporter = Executors.newSingleThreadExecutor();
    /** access token to the signed-in email ("" for a client token), and its expiry */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> patients = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** When set, the signed-in requests ("METHOD /path") that match it get 200 with an empty body. */
    public volatile String emptyAnswers;

    static class Upload {
        JsonObject recording;
        String patientId;
        boolean datapack;
        final List<String> notes = new ArrayList<>();
        boolean selected;
        volatile int bpm;
        volatile byte[] report;
    }

    public BackendStandIn(int port, File store) throws IOException {
        this.store = store;
        store.mkdirs();
        listen(port);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** After stop(), listens again on the same port with what it held, as a server that is back up. */
    public void restart(int port) throws IOException {
        reporter = Executors.newSingleThreadExecutor();
        listen(port);
    }

    public static void main(String[] args) throws IOException {
        File store = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("backend").toFile();
        BackendStandIn backend = new BackendStandIn(Integer.parseInt(args[0]), store);
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.getPort() + "/ keeping uploads in " + store);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        reporter.shutdownNow();
    }

    /** Reads a data file from beside this source, or from the class path. */
    private JsonObject read(String name) {
        try {
            Path path = Paths.get(System.getProperty("standin.data", "stubs/host/stubs/server"), name);
            byte[] bytes;
            if (Files.exists(path)) {
                bytes = Files.readAllBytes(path);
            } else try (InputStream in = BackendStandIn.class.getResourceAsStream(name)) {
                bytes = in.readAllBytes();
            }
            return gson.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, byte[]> files = new HashMap<>();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), form, files);
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            if (path.equals("/oauth/token")) {
                token(ex, form);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String[] grant = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (grant == null || Long.parseLong(grant[1]) < System.currentTimeMillis()) {
                send(ex, 401, error("Unauthenticated."));
                return;
            }
            route(ex, method + " " + path, form, files, grant[0]);
        } catch (RuntimeException | IOException e) {
            send(ex, 500, error(String.valueOf(e)));
        }
    }

    private void route(HttpExchange ex, String request, Map<String, String> form, Map<String, byte[]> files, String email) throws IOException {
        Matcher report = Pattern.compile("GET /api/reports/([^/]+)/(pdf|results)").matcher(request);
        Matcher patient = Pattern.compile("PUT /api/patients/([^/]+)").matcher(request);
        if (emptyAnswers != null && request.matches(emptyAnswers)) {
            send(ex, 200, "application/json", new byte[0]);
        } else if (request.equals("GET /api/location")) {
            JsonObject location = new JsonObject();
            location.addProperty("text", "http://127.0.0.1:" + getPort() + "/");
            send(ex, 200, location);
        } else if (request.equals("GET /api/user")) {
            JsonObject user = user(email);
            send(ex, user == null ? 401 : 200, user == null ? error("Unauthenticated.") : view(user));
        } else if (request.equals("POST /api/login")) {
            JsonObject user = signIn(form.get("username"), form.get("password"));
            JsonObject login = new JsonObject();
            if (user != null) {
                login.add("user", view(user));
                login.add("token", issue(form.get("username")));
            }
            send(ex, user == null ? 400 : 200, user == null ? error("Wrong email or password.") : login);
        } else if (request.equals("GET /api/configurations")) {
            send(ex, 200, configuration(form));
        } else if (request.equals("GET /api/patients")) {
            JsonObject list = new JsonObject();
            synchronized (patients) {
                list.add("data", gson.toJsonTree(patients.values()));
            }
            send(ex, 200, list);
        } else if (request.equals("POST /api/patients") || patient.matches()) {
            savePatient(ex, patient.matches() ? patient.group(1) : null, form);
        } else if (request.equals("POST /api/analysis") || request.equals("POST /api/datapack")) {
            upload(ex, form, files.get("file"), request.endsWith("datapack"));
        } else if (request.equals("GET /api/existence")) {
            JsonObject flag = new JsonObject();
            flag.addProperty("flag", uploads.values().stream().anyMatch(u ->
                    String.valueOf(u.recording.get("recorded_at_timestamp")).equals(form.get("recorded_at_timestamp"))
                            && text(u.recording, "recording_group").equals(form.get("recording_group"))));
            send(ex, 200, flag);
        } else if (request.equals("POST /api/notes") || request.equals("POST /api/selections")) {
            Upload upload = form.get("sid") == null ? null : uploads.get(form.get("sid"));
            if (upload == null) {
                send(ex, 404, error("No recording with this sid."));
                return;
            }
            if (request.endsWith("notes")) {
                upload.notes.add(form.get("note"));
            } else {
                // one recording of a group is the selected one
                uploads.values().stream().filter(u -> text(u.recording, "recording_group").equals(text(upload.recording, "recording_group")))
                        .forEach(u -> u.selected = u == upload);
            }
            send(ex, 200, message(request.endsWith("notes") ? "Note saved." : "Selection saved."));
        } else if (report.matches()) {
            Upload upload = uploads.get(report.group(1));
            if (upload == null) {
                send(ex, 404, error("No recording with this sid."));
            } else if (upload.report == null) {
                send(ex, 202, message("The report is being made."));
            } else if (report.group(2).equals("pdf")) {
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + report.group(1) + ".pdf\"");
                send(ex, 200, "application/pdf", upload.report);
            } else {
                JsonObject results = new JsonObject();
                results.addProperty("sid", report.group(1));
                results.addProperty("heart_rate", upload.bpm);
                results.addProperty("samples", leadII(upload.recording).length);
                results.addProperty("patient_ie_id", upload.patientId);
                results.addProperty("datapack", upload.datapack);
                results.add("notes", gson.toJsonTree(upload.notes));
                results.addProperty("selected", upload.selected);
                send(ex, 200, results);
            }
        } else {
            send(ex, 404, error("Not found."));
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grantType = String.valueOf(form.get("grant_type"));
        boolean client = false;
        for (JsonElement c : accounts.getAsJsonArray("clients")) {
            JsonObject o = c.getAsJsonObject();
            client |= text(o, "id").equals(form.get("client_id")) && text(o, "secret").equals(form.get("client_secret"))
                    && o.getAsJsonArray("grants").toString().contains("\"" + grantType + "\"");
        }
        String email = null;
        if (!client) {
            send(ex, 401, error("Unknown client."));
            return;
        } else if (grantType.equals("client_credentials")) {
            email = "";
        } else if (grantType.equals("password") && signIn(form.get("username"), form.get("password")) != null) {
            email = form.get("username");
        } else if (grantType.equals("refresh_token") && form.get("refresh_token") != null) {
            email = refreshTokens.remove(form.get("refresh_token"));
        }
        send(ex, email == null ? 400 : 200, email == null ? error("The credentials are not valid.") : issue(email));
    }

    private JsonObject issue(String email) {
        String access = UUID.randomUUID().toString();
        tokens.put(access, new String[]{email, String.valueOf(System.currentTimeMillis() + EXPIRES_IN * 1000L)});
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("token_type", "Bearer");
        if (!email.isEmpty()) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, email);
            token.addProperty("refresh_token", refresh);
        }
        token.addProperty("expires_in", EXPIRES_IN);
        return token;
    }

    private JsonObject signIn(String email, String password) {
        JsonObject user = user(email);
        return user != null && text(user, "password").equals(password) ? user : null;
    }

    private JsonObject user(String email) {
        for (JsonElement u : accounts.getAsJsonArray("users")) {
            if (text(u.getAsJsonObject(), "email").equals(email)) return u.getAsJsonObject();
        }
        return null;
    }

    /** The user as the app reads it: without the password. */
    private static JsonObject view(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    /** The recorder list, or error 1001, 1002 or 1003 for an unsupported model, OS or app version. */
    private JsonObject configuration(Map<String, String> query) {
        if (configurations.getAsJsonArray("unsupported_models").toString().contains("\"" + query.get("model") + "\"")) {
            return error(1001, "This device model is not supported.");
        } else if (olderThan(query.get("os_version"), text(configurations, "min_os_version"))) {
            return error(1002, "This Android version is not supported.");
        } else if (olderThan(query.get("app_version"), text(configurations, "min_app_version"))) {
            return error(1003, "Please update the app.");
        }
        JsonObject result = new JsonObject();
        result.add("data", configurations.get("recorders"));
        return result;
    }

    private static boolean olderThan(String version, String min) {
        String[] a = String.valueOf(version).split("\\D+"), b = min.split("\\D+");
        for (int i = 0; i < b.length; i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0, y = Integer.parseInt(b[i]);
            if (x != y) return x < y;
        }
        return false;
    }

    private void savePatient(HttpExchange ex, String id, Map<String, String> form) throws IOException {
        synchronized (patients) {
            if (id != null && !patients.containsKey(id)) {
                send(ex, 404, error("No patient with this id."));
                return;
            }
            for (JsonObject other : patients.values()) {
                if (text(other, "mrn").equals(form.get("mrn")) && !text(other, "id").equals(id)) {
                    JsonObject duplicate = message("The MRN is already taken.");
                    duplicate.add("data", other);
                    send(ex, 409, duplicate);
                    return;
                }
            }
            JsonObject p = new JsonObject();
            p.addProperty("id", id != null ? id : String.valueOf(patients.size() + 1));
            for (String key : new String[]{"mrn", "first_name", "last_name", "dob", "gender", "size"}) {
                p.addProperty(key, form.get(key));
            }
            p.addProperty("name", form.get("first_name") + " " + form.get("last_name"));
            patients.put(text(p, "id"), p);
            JsonObject answer = new JsonObject();
            answer.add("id", p.get("id"));
            send(ex, id == null ? 201 : 200, answer);
        }
    }

    /** Takes a recording as JSON or as the hex of its gzip (.jhex), keeps it and makes its report. */
    private void upload(HttpExchange ex, Map<String, String> form, byte[] file, boolean datapack) throws IOException {
        if (file == null) {
            send(ex, 422, error("The file is missing."));
            return;
        }
        String text = new String(file, StandardCharsets.UTF_8).trim();
        if (!text.startsWith("{")) {
            byte[] zipped = new byte[text.length() / 2];
            for (int i = 0; i < zipped.length; i++) {
                zipped[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
            text = new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8);
        }
        Upload upload = new Upload();
        upload.recording = gson.fromJson(text, JsonObject.class);
        upload.patientId = form.get("patient_ie_id");
        upload.datapack = datapack;
        String sid = UUID.randomUUID().toString().substring(0, 8);
        Files.write(new File(store, sid + ".json").toPath(), text.getBytes(StandardCharsets.UTF_8));
        uploads.put(sid, upload);
        reporter.execute(() -> {
            double[] lead = leadII(upload.recording);
            upload.bpm = heartRate(lead);
            byte[] pdf = pdf(text(upload.recording, "Name") + "  MRN " + text(upload.recording, "MRN") + "  " + text(upload.recording, "recorded_at") + "  sid " + sid, lead, upload.bpm);
            try {
                Files.write(new File(store, sid + ".pdf").toPath(), pdf);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            upload.report = pdf;
        });
        JsonObject answer = new JsonObject();
        answer.addProperty("sid", sid);
        send(ex, 201, answer);
    }

    static double[] leadII(JsonObject recording) {
        JsonArray data = recording.has("ECGData") && recording.get("ECGData").isJsonArray() ? recording.getAsJsonArray("ECGData") : new JsonArray();
        double[] lead = new double[data.size()];
        for (int i = 0; i < lead.length; i++) {
            lead[i] = data.get(i).getAsJsonObject().get("L2").getAsDouble();
        }
        return lead;
    }

    /** The median R-R interval of the peaks of lead II, as beats a minute; 0 when fewer than two beats. */
    static int heartRate(double[] lead) {
        if (lead.length < 3) return 0;
        double[] sorted = lead.clone();
        Arrays.sort(sorted);
        double median = sorted[sorted.length / 2], max = 0;
        for (double v : lead) max = Math.max(max, Math.abs(v - median));
        List<Integer> peaks = new ArrayList<>();
        for (int i = 1; i < lead.length - 1; i++) {
            double v = Math.abs(lead[i] - median);
            if (max == 0 || v < 0.6 * max || v < Math.abs(lead[i - 1] - median) || v <= Math.abs(lead[i + 1] - median)) continue;
            int last = peaks.isEmpty() ? -SAMPLE_RATE : peaks.get(peaks.size() - 1);
            if (i - last >= SAMPLE_RATE / 4) {
                peaks.add(i);
            } else if (v > Math.abs(lead[last] - median)) {
                peaks.set(peaks.size() - 1, i);
            }
        }
        if (peaks.size() < 2) return 0;
        int[] rr = new int[peaks.size() - 1];
        for (int i = 0; i < rr.length; i++) rr[i] = peaks.get(i + 1) - peaks.get(i);
        Arrays.sort(rr);
        return (int) Math.round(60.0 * SAMPLE_RATE / rr[rr.length / 2]);
    }

    /** One A4 landscape page: the title, the heart rate and the lead II trace at 10 mm/mV. */
    static byte[] pdf(String title, double[] lead, int bpm) {
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 30 560 Td (" + title.replaceAll("[^ -~]|[()\\\\]", "?") + ") Tj 0 -20 Td (Lead II    Heart rate: "
                + (bpm > 0 ? bpm + " bpm" : "not found") + ") Tj ET\n0.6 w\n");
        double[] sorted = lead.clone();
        Arrays.sort(sorted);
        double median = sorted.length == 0 ? 0 : sorted[sorted.length / 2];
        int step = Math.max(1, lead.length / 4000);
        for (int i = 0; i < lead.length; i += step) {
            content.append(String.format(Locale.US, "%.2f %.2f %s\n", 30 + 782.0 * i / lead.length,
                    300 + (lead[i] - median) * 28.35 / 1000, i == 0 ? "m" : "l"));
        }
        content.append("S\n");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s; // the app sends some query values unencoded
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary.replace("\"", "")))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, split).contains("filename=")) {
                files.put(name.group(1), value);
            } else {
                form.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "null";
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static JsonObject error(String text) {
        return error(0, text);
    }

    /** The shape ErrorResponse reads: {"error":{"code":..,"message":..}}. */
    private static JsonObject error(int code, String text) {
        JsonObject o = new JsonObject();
        o.add("error", message(text));
        o.getAsJsonObject("error").addProperty("code", code);
        return o;
    }

    private void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        send(ex, status, "application/json", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
