/*
 * Stand-in for the vendor's web API that Constants.baseUrl names (it can't be had here): the user,
 * car, ranking, feedback and app-version endpoints the app calls. Plain JDK, one file, everything
 * kept in memory while it runs; answers are {"code":0,"flag":true,"message":"0","data":...}, or a
 * non-zero code with an error number or text in "message".
 *   start:  java stubs/server/ApiServer.java PORT [versionCode [versionName]]   (default 243, 2.4.3)
 *   app:    -Dad10.baseUrl=http://127.0.0.1:PORT
 * No SMS or e-mail is sent: each code the server issues is printed on its console instead.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Every request goes through the static synchronized handle, so requests run one at a time over
 * the shared static maps and the JSON reader's position fields. route chooses an answer by method
 * and the first path segments. GET serves the version file, stored bytes, car lookups, VIN
 * decoding and board tops. Other methods first turn the body into a map from multipart, form or
 * JSON text. An unknown route gives NOT_FOUND, which goes out as a 404 with a JSON error; byte
 * arrays go out as octet-stream and everything else as JSON written by json.
 */
public class ApiServer {
    static final Map<String, Map<String, Object>> users = new LinkedHashMap<>(), cars = new LinkedHashMap<>(),
            threads = new LinkedHashMap<>();
    static final Map<String, List<Map<String, Object>>> boards = new HashMap<>();
    // Ranking field of each board and whether a lower value ranks higher.
    static final Map<String, String> rankKey = Map.of("consume", "avgfuel", "fault", "count", "performan", "speedt");
    static final Set<String> lowerFirst = Set.of("consume", "performan");
    static final List<Map<String, Object>> feedback = new ArrayList<>();
    static final Map<String, String> smsCodes = new HashMap<>(), mailCodes = new HashMap<>();
    static final Set<String> verified = new HashSet<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static final Object NOT_FOUND = new Object();
    static final Random random = new Random();
    static int versionCode;
    static String versionName, apkPath;
    static long seq;

    public static void main(String[] a) throws Exception {
        versionCode = a.length > 1 ? Integer.parseInt(a[1]) : 243;
        versionName = a.length > 2 ? a[2] : String.join(".", String.valueOf(versionCode).split(""));
        apkPath = "/download/ad10-" + versionName + ".apk";
        files.put(apkPath, apk());
        for (String b : rankKey.keySet()) boards.put(b, new ArrayList<>());
        HttpServer s = HttpServer.create(new InetSocketAddress(Integer.parseInt(a[0])), 0);
        s.createContext("/", ApiServer::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("ApiServer on http://127.0.0.1:" + a[0] + ", app version " + versionCode + " " + versionName);
    }

    static synchronized void handle(HttpExchange x) throws IOException {
        String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Object r;
        try {
            r = route(x.getRequestMethod(), x.getRequestURI().getPath(), x.getRequestBody().readAllBytes(), ct,
                    "http://" + x.getRequestHeaders().getFirst("Host"));
        } catch (Exception e) {
            r = fail(500, String.valueOf(e));
        }
        int status = r == NOT_FOUND ? 404 : 200;
        byte[] out = r instanceof byte[] b ? b : json(r == NOT_FOUND ? fail(404, "not found") : r).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", r instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        x.sendResponseHeaders(status, out.length);
        x.getResponseBody().write(out);
        x.close();
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + status
                + (r instanceof byte[] ? " (" + out.length + " bytes)" : " " + new String(out, UTF_8)));
    }

    @SuppressWarnings("unchecked")
    static Object route(String m, String p, byte[] body, String ct, String host) {
        String[] s = p.substring(1).split("/");
        String a = s[0], b = s.length > 1 ? s[1] : "", c = s.length > 2 ? s[2] : "";
        if (m.equals("GET")) {
            if (p.equals("/ad10.txt") || p.equals("/ad10_foreign.txt")) return version(host);
            if (files.containsKey(p)) return files.get(p);
            if (p.startsWith("/car/searchByUserId/")) return ok(matching(cars.values(), "userid", c));
            if (p.startsWith("/car/scanVin/")) return scanVin(c.toUpperCase());
            if (boards.containsKey(a) && b.equals("getTop")) return ok(top(a, 10));
            return NOT_FOUND;
        }
        Map<String, Object> q = ct.startsWith("multipart/") ? multipart(body, ct)
                : ct.startsWith("application/x-www-form-urlencoded") ? form(new String(body, UTF_8))
                : body.length > 0 ? (Map<String, Object>) parse(new String(body, UTF_8)) : new LinkedHashMap<>();
        String email = str(q, "email");
        Map<String, Object> u = find(users.values(), "email", email), t = threads.get(c);
        switch (m + " " + a + "/" + b) {
            case "POST user/": // register
                if (u != null) return fail(1, "1");
                u = record(q);
                u.put("userid", u.get("_id"));
                u.putIfAbsent("phone", "");
                u.put("status", "1");
                u.put("newAccount", 1);
                users.put((String) u.get("_id"), u);
                return ok(view(u));
            case "POST user/login":
                if (q.containsKey("bindEmail")) { // bind a phone to the e-mail account
                    if (u == null || !str(q, "psw").equals(u.get("psw"))) return fail(1, "wrong e-mail or password");
                    u.put("phone", str(q, "phone"));
                    return signIn(u);
                }
                if (q.containsKey("checkCode")) { // phone sign-in with a code sendSmsCode issued
                    String phone = str(q, "phone");
                    if (!str(q, "checkCode").equals(smsCodes.get(phone))) return fail(1, "wrong check code");
                    smsCodes.remove(phone);
                    u = find(users.values(), "phone", phone);
                    if (u == null) {
                        u = record(Map.of("phone", phone, "name", phone, "email", "", "region", ""));
                        u.put("userid", u.get("_id"));
                        u.put("status", "1");
                        u.put("newAccount", 1);
                        users.put((String) u.get("_id"), u);
                    }
                    return signIn(u);
                }
                if (u == null) return fail(1, "1");
                if (!str(q, "psw").equals(u.get("psw"))) return fail(1, "2");
                return signIn(u);
            case "POST user/sendSmsCode":
                String phone = c.isEmpty() ? str(q, "phone") : c;
                smsCodes.put(phone, issue("SMS to " + phone));
                return ok(null);
            case "POST user/ifexistEmail": // the account exists: mail a code for verifyEmail
                if (u == null) return fail(1, "1");
                mailCodes.put(email, issue("mail to " + email));
                return ok(null);
            case "POST user/verifyEmail":
                if (u == null) return fail(1, "1");
                if (!c.equals(mailCodes.get(email))) return fail(1, "2");
                mailCodes.remove(email);
                verified.add(email);
                return ok(null);
            case "POST user/resetPsw": // only after verifyEmail
                if (u == null) return fail(1, "1");
                if (!verified.remove(email)) return fail(1, "2");
                u.put("psw", str(q, "psw"));
                return ok(null);
            case "POST car/", "POST car/manual":
                Map<String, Object> car = record(q);
                cars.put((String) car.get("_id"), car);
                return ok(car);
            case "PUT car/updateCarStandard":
                car = cars.containsKey(str(q, "_id")) ? cars.get(str(q, "_id")) : find(cars.values(), "myuuid", str(q, "myuuid"));
                if (car == null) return fail(1, "no such car");
                car.put("standard", q.get("standard"));
                return ok(car);
            case "POST feedback/add":
                feedback.add(record(q));
                return ok(feedback.get(feedback.size() - 1).get("_id"));
            case "POST feedback/upload": // multipart log upload: answers the stored file's URL
                Object f = q.remove("file");
                Map<String, Object> rec = record(q);
                feedback.add(rec);
                if (f instanceof Map.Entry<?, ?> e) {
                    String path = "/files/" + rec.get("_id") + "/" + e.getKey();
                    files.put(path, (byte[]) e.getValue());
                    rec.put("logUrl", host + "/files/" + rec.get("_id") + "/" + URLEncoder.encode((String) e.getKey(), UTF_8).replace("+", "%20"));
                }
                return ok(rec.getOrDefault("logUrl", ""));
            case "POST advancer/submit":
                t = record(q);
                t.put("pid", t.get("_id"));
                t.put("status", 0);
                t.put("replies", new ArrayList<>());
                threads.put((String) t.get("pid"), t);
                return ok(t);
            case "POST advancer/reply":
                t = threads.get(str(q, "pid"));
                if (t == null) return fail(1, "no such feedback");
                ((List<Object>) t.get("replies")).add(record(q));
                return ok(t);
            case "POST advancer/resolve":
                if (t == null) return fail(1, "no such feedback");
                t.put("status", 1);
                return ok(t);
            case "POST advancer/get":
                return ok(matching(threads.values(), "userid", c));
            case "POST advancer/getreply":
                return t == null ? fail(1, "no such feedback") : ok(t.get("replies"));
        }
        if (a.equals("car") && (m.equals("PUT") || m.equals("DELETE"))) { // car/{_id}
            if (!cars.containsKey(b)) return fail(1, "no such car");
            if (m.equals("DELETE")) cars.remove(b);
            else cars.get(b).putAll(q);
            if (m.equals("PUT")) cars.get(b).put("_id", b);
            return ok(b);
        }
        if (m.equals("POST") && boards.containsKey(a) && b.isEmpty()) { // consume/, fault/, performan/
            Map<String, Object> r = record(q);
            boards.get(a).add(r);
            List<Map<String, Object>> all = top(a, Integer.MAX_VALUE);
            return ok(all.stream().filter(e -> e.get("_id").equals(r.get("_id"))).findFirst().orElse(r));
        }
        return NOT_FOUND;
    }

    static Map<String, Object> signIn(Map<String, Object> u) {
        Map<String, Object> v = view(u);
        v.put("token", UUID.randomUUID().toString());
        u.put("newAccount", 0);
        return ok(v);
    }

    static Map<String, Object> view(Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>(u);
        v.remove("psw");
        return v;
    }

    // The board sorted by its ranking field (records without it last), each with its 1-based rank.
    static List<Map<String, Object>> top(String board, int n) {
        String k = rankKey.get(board);
        int sign = lowerFirst.contains(board) ? 1 : -1;
        List<Map<String, Object>> l = new ArrayList<>(boards.get(board));
        l.sort(Comparator.comparingDouble(r -> r.get(k) == null ? Double.MAX_VALUE : sign * Double.parseDouble(String.valueOf(r.get(k)))));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < l.size() && i < n; i++) {
            out.add(new LinkedHashMap<>(l.get(i)));
            out.get(i).put("rank", i + 1);
        }
        return out;
    }

    // Decodes a VIN: maker (WMI), country of the first character, model year of the tenth.
    static Object scanVin(String vin) {
        if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")) return fail(1, "invalid VIN");
        String[][] makers = {{"WBA", "BMW"}, {"WDD", "Mercedes-Benz"}, {"WDB", "Mercedes-Benz"}, {"WVW", "Volkswagen"},
                {"WAU", "Audi"}, {"VF1", "Renault"}, {"VF3", "Peugeot"}, {"ZFA", "Fiat"}, {"JT", "Toyota"}, {"JH", "Honda"},
                {"JN", "Nissan"}, {"KMH", "Hyundai"}, {"KNA", "Kia"}, {"1F", "Ford"}, {"1G", "General Motors"}, {"LSV", "SAIC Volkswagen"},
                {"LFV", "FAW-Volkswagen"}, {"YV1", "Volvo"}, {"SAL", "Land Rover"}};
        String maker = "unknown";
        for (String[] w : makers) if (vin.startsWith(w[0])) { maker = w[1]; break; }
        String countries = ",1:USA,2:Canada,3:Mexico,4:USA,5:USA,J:Japan,K:Korea,L:China,S:United Kingdom,V:France,W:Germany,Y:Sweden,Z:Italy";
        Matcher cm = Pattern.compile("," + vin.charAt(0) + ":([^,]+)").matcher(countries);
        int year = "ABCDEFGHJKLMNPRSTVWXY123456789".indexOf(vin.charAt(9));
        if (year >= 0) year += 1980;
        while (year > 0 && year + 30 <= Calendar.getInstance().get(Calendar.YEAR) + 1) year += 30;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("vin", vin);
        d.put("wmi", vin.substring(0, 3));
        d.put("brand", maker);
        d.put("country", cm.find() ? cm.group(1) : "unknown");
        d.put("year", year < 0 ? null : year);
        return ok(d);
    }

    static Map<String, Object> version(String host) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("versionCode", versionCode);
        v.put("versionName", versionName);
        v.put("downloadUrl", host + apkPath);
        v.put("modifyContent", "Version " + versionName);
        v.put("EN", "Version " + versionName);
        v.put("CN", "版本 " + versionName);
        return v;
    }

    /**
     * Builds a zip that holds only a plain-text AndroidManifest.xml naming the version, not an
     * installable APK, which needs a compiled manifest and code.
     */
    static byte[] apk() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(("<manifest package=\"com.draronex.ad10\" versionCode=\"" + versionCode + "\" versionName=\""
                    + versionName + "\"/>\n").getBytes(UTF_8));
        }
        return b.toByteArray();
    }

    static String issue(String to) {
        String code = String.format("%06d", random.nextInt(1000000));
        System.out.println(to + ": code " + code);
        return code;
    }

    static Map<String, Object> record(Map<String, ?> q) {
        Map<String, Object> r = new LinkedHashMap<>(q);
        r.put("_id", String.format("%08x%016x", System.currentTimeMillis() / 1000, ++seq));
        r.put("time", System.currentTimeMillis());
        return r;
    }

    static Map<String, Object> find(Collection<Map<String, Object>> c, String k, String v) {
        List<Map<String, Object>> l = matching(c, k, v);
        return v.isEmpty() || l.isEmpty() ? null : l.get(0);
    }

    static List<Map<String, Object>> matching(Collection<Map<String, Object>> c, String k, String v) {
        return c.stream().filter(r -> v.equals(String.valueOf(r.get(k)))).toList();
    }

    static String str(Map<String, Object> q, String k) {
        return q.get(k) == null ? "" : String.valueOf(q.get(k));
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> r = fail(0, "0");
        r.put("flag", true);
        r.put("data", data);
        return r;
    }

    static Map<String, Object> fail(int code, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("flag", false);
        r.put("message", message);
        return r;
    }

    static Map<String, Object> form(String s) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    // Fields become strings; a file part becomes an entry of its file name and bytes.
    static Map<String, Object> multipart(byte[] body, String ct) {
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        Map<String, Object> m = new LinkedHashMap<>();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = new String(part.substring(0, h).getBytes(ISO_8859_1), UTF_8);
            byte[] data = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) m.put(name.group(1), file.find() ? Map.entry(file.group(1), data) : new String(data, UTF_8));
        }
        return m;
    }

    // A small JSON reader (objects to LinkedHashMap, arrays to ArrayList) and writer.
    static String src;
    static int pos;

    static Object parse(String s) {
        src = s;
        pos = 0;
        return value();
    }

    static void ws() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    static Object value() {
        ws();
        char c = src.charAt(pos);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            pos++;
            ws();
            if (src.charAt(pos) == (c == '{' ? '}' : ']')) pos++;
            else do {
                if (c == '[') l.add(value());
                else {
                    String k = (String) value();
                    ws();
                    pos++;
                    m.put(k, value());
                }
                ws();
            } while (src.charAt(pos++) == ',');
            return c == '{' ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            pos++;
            for (char d; (d = src.charAt(pos++)) != '"'; b.append(d)) {
                if (d != '\\') continue;
                d = src.charAt(pos++);
                if (d == 'u') {
                    d = (char) Integer.parseInt(src.substring(pos, pos + 4), 16);
                    pos += 4;
                } else d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
            }
            return b.toString();
        }
        int start = pos;
        while (pos < src.length() && ",}] \t\r\n".indexOf(src.charAt(pos)) < 0) pos++;
        String t = src.substring(start, pos);
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        if (t.equals("null")) return null;
        return t.matches("-?\\d{1,18}") ? (Object) Long.valueOf(t) : Double.valueOf(t);
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> l) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            l.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (!(o instanceof String s)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
