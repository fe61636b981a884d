// Stands in for the timesheet server the app talks to (SMS mobile verification, LDAP sign-in, PIN
// registration, OAuth password-grant tokens, projects, tasks, configuration, swipe hours,
// timesheets, approvals, feedback, account change) and for the phone carrier that delivers the
// verification SMS. Plain HTTP on loopback; state in memory, seeded from seed.json.
package timesheetserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TimesheetServer {

    /** The app's day epochs are midnights in this zone (DateParser). */
    static final ZoneId ZONE = ZoneId.of("Asia/Kolkata");
    /** Statuses a user may still change: saved, rejected, re-entered, auto rejected. */
    private static final List<Long> EDITABLE = Arrays.asList(0L, 6L, 7L, 10L);
    private static TimesheetServer running;

    private final HttpServer http;
    private final Map<String, Object> seed;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> tickets = new TreeMap<>();
    /** token -> {user name, scope} */
    private final Map<String, String[]> tokens = new HashMap<>();
    /** SMS text (without white space) -> sender's number */
    private final Map<String, String> smsInbox = new HashMap<>();
    private final List<Object> feedback = new ArrayList<>();
    private long nextTicketId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Timesheet server stand-in on http://localhost:" + port + "/");
    }

    /** Starts a fresh server (state re-read from seed.json), stopping one already running. */
    public static synchronized void start(int port) throws IOException {
        stop();
        running = new TimesheetServer(port);
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    /** The carrier's part, also served as POST /sms: an SMS from a phone number reaches the server. */
    public static Object deliverSms(String from, String text) {
        synchronized (running) {
            return running.sms(from, text);
        }
    }

    /** The user's timesheets as GET /api/timesheets answers them, for tests. */
    public static String timesheetsJson(String user) {
        synchronized (running) {
            return Json.write(map("timesheets", running.ticketsOf(user)));
        }
    }

    @SuppressWarnings("unchecked")
    private TimesheetServer(int port) throws IOException {
        InputStream in = TimesheetServer.class.getResourceAsStream("seed.json");
        if (in == null)
            throw new IOException("timesheetserver/seed.json is not on the class path");
        seed = (Map<String, Object>) Json.parse(read(in));
        for (Map<String, Object> user : maps(seed.get("users")))
            users.put((String) user.get("name"), new LinkedHashMap<>(user));
        for (Map<String, Object> sheet : maps(seed.get("timesheets"))) {
            Map<String, String> params = new HashMap<>();
            for (Map.Entry<String, Object> field : sheet.entrySet())
                params.put(field.getKey(), String.valueOf(field.getValue()));
            params.put("date_worked", String.valueOf(LocalDate.now(ZONE)
                    .minusDays(((Number) sheet.get("days_ago")).longValue()).atStartOfDay(ZONE).toEpochSecond()));
            saveTicket((String) sheet.get("employee"), params, null, ((Number) sheet.get("ticket_time_status")).longValue());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.start();
    }

    /** A refused call: code 200 answers {"non_field_errors": [message]}, others {"detail": message}. */
    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static void refuse(String message) {
        throw new Refusal(200, message);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(read(exchange.getRequestBody())));
            String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().replaceAll("/+$", "");
            synchronized (this) {
                answer = route(call, params, exchange.getRequestHeaders());
            }
        } catch (Refusal refusal) {
            code = refusal.code;
            answer = code == 200 ? map("non_field_errors", Collections.singletonList(refusal.getMessage()))
                    : map("detail", refusal.getMessage());
        }
        byte[] body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object route(String call, Map<String, String> p, Headers headers) {
        switch (call) {
            case "POST /sms": return sms(p.get("from"), p.get("text"));
            case "POST /api/mobile/verify": return verifyMobile(p.get("message"));
            case "POST /api/ldap": return ldap(p.get("username"), p.get("password"));
            case "POST /api/users/register": return registerPin(p);
            case "POST /o/token": return token(p, headers);
            default: break;
        }
        String user = bearer(headers, !call.startsWith("GET "));
        switch (call) {
            case "GET /api/projects": return map("projects", projects(user));
            case "GET /api/tasks": return map("tasks", tasks(user));
            case "GET /api/configuration": return seed.get("configuration");
            case "GET /api/timesheets/unlocked": return map("unlocked_dates", unlockedDates(user));
            case "GET /api/swipes": return map("swipes", swipes(user));
            case "GET /api/timesheets": return map("timesheets", ticketsOf(user));
            case "POST /api/timesheets": return saveTicket(user, p, null, status(p, 0, 1, 7, 8));
            case "POST /api/timesheets/submit": return saveTicket(user, p, editable(user, p), status(p, 1, 8));
            case "PUT /api/timesheets/update": return saveTicket(user, p, editable(user, p), status(p, 0, 1, 7, 8));
            case "POST /api/timesheets/delete": return deleteTicket(user, p);
            case "GET /api/employees": return map("employees", employees(user));
            case "GET /api/employees/timesheets": return employeeTimesheets(user, p.get("employee"));
            case "POST /api/v1/feedback": return feedback(user, p.get("comments"));
            case "POST /api/account": return accountChange(user, p);
            default: throw new Refusal(404, "No such endpoint: " + call);
        }
    }

    // Sign-in

    private Object sms(String from, String text) {
        if (from == null || text == null)
            throw new Refusal(400, "from and text are required");
        smsInbox.put(text.replaceAll("\\s", ""), from);
        return map("delivered", true, "from", from);
    }

    /**
     * Verified once the same text arrived by SMS from a known number. The text is the app's
     * "ASP_##ICCID##device id##epoch##ANDROID", AES-encrypted and Base64-encoded twice.
     */
    private Object verifyMobile(String message) {
        String text = message == null ? "" : message.replaceAll("\\s", "");
        String from = smsInbox.get(text);
        Map<String, Object> user = null;
        for (Map<String, Object> candidate : users.values())
            if (candidate.get("phone").equals(from))
                user = candidate;
        String[] fields = user == null ? new String[0] : decrypt(text).split("##");
        if (fields.length != 5 || !fields[0].equals("ASP_") || !fields[4].equals("ANDROID"))
            return map("verified", false);
        return map("verified", true, "username", user.get("name"), "phone_number", from, "sim_serial", fields[1]);
    }

    private String decrypt(String text) {
        try {
            Base64.Decoder base64 = Base64.getDecoder();
            byte[] sealed = base64.decode(new String(base64.decode(text), StandardCharsets.UTF_8).replaceAll("\\s", ""));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(((String) seed.get("sms_key")).getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    private Object ldap(String name, String password) {
        Map<String, Object> user = users.get(name);
        if (user == null || !user.get("password").equals(password))
            return map("authenticated", false, "detail", "Invalid user name or password");
        return map("authenticated", true, "username", name);
    }

    private Object registerPin(Map<String, String> p) {
        Map<String, Object> user = users.get(p.get("username"));
        String pin = p.get("password");
        if (user == null || !user.get("phone").equals(p.get("phone_number")))
            return map("registered", false, "detail", "Unknown user name or phone number");
        if (pin == null || !pin.matches("\\d{4}"))
            return map("registered", false, "detail", "The PIN must be 4 digits");
        user.put("pin", pin);
        return map("registered", true, "username", user.get("name"));
    }

    /** OAuth password grant; the password is the user's registered PIN. */
    private Object token(Map<String, String> p, Headers headers) {
        String[] basic = {null, null};
        String authorization = headers.getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic "))
            basic = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        // Besides the request body and HTTP Basic, which OAuth 2.0 names for client credentials,
        // request headers called client_id and client_secret count too, tried in the order body,
        // header, Basic; the Basic pair is only Base64-decoded, not form-decoded as OAuth 2.0 has
        // it, so an id holding '%' or '+' is compared as sent.
        String id = p.containsKey("client_id") ? p.get("client_id") : headers.containsKey("client_id") ? headers.getFirst("client_id") : basic[0];
        String secret = p.containsKey("client_secret") ? p.get("client_secret") : headers.containsKey("client_secret") ? headers.getFirst("client_secret") : basic[1];
        // Token errors come back with HTTP 200 and an OAuth error body, where OAuth 2.0 answers
        // them with 400, or 401 for invalid_client, so a client that reads only the status code
        // sees success.
        if (!seed.get("client_id").equals(id) || !seed.get("client_secret").equals(secret))
            return map("error", "invalid_client", "error_description", "Unknown client id or secret");
        if (!"password".equals(p.get("grant_type")))
            return map("error", "unsupported_grant_type", "error_description", "Only the password grant is served");
        Map<String, Object> user = users.get(p.get("username"));
        if (user == null || user.get("pin") == null || !user.get("pin").equals(p.get("password")))
            return map("error", "invalid_grant", "error_description", "Wrong user name or PIN");
        String scope = p.get("scope");
        // OAuth 2.0 scopes are a space-separated list; this takes exactly one value, so "read
        // write" is refused, and since bearer() checks scope only for writes, a write token also
        // passes every GET call.
        if (!"read".equals(scope) && !"write".equals(scope))
            return map("error", "invalid_scope", "error_description", "Scope must be read or write");
        // No expires_in or refresh_token is issued: a token stays valid until start() or stop()
        // drops this instance together with its tokens map.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[]{(String) user.get("name"), scope});
        return map("access_token", token, "token_type", "Bearer", "scope", scope);
    }

    /** The user the token was granted to; writes need a token of scope write. */
    private String bearer(Headers headers, boolean write) {
        String authorization = headers.getFirst("Authorization");
        String[] grant = authorization != null && authorization.startsWith("Bearer ")
                ? tokens.get(authorization.substring(7).trim()) : null;
        if (grant == null)
            throw new Refusal(401, "Missing or unknown Bearer token");
        if (write && !grant[1].equals("write"))
            throw new Refusal(403, "This call needs a token of scope write");
        return grant[0];
    }

    // Lists

    private List<Object> projects(String user) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> project : maps(seed.get("projects")))
            if (members((String) project.get("name")).contains(user))
                out.add(map("project_id", project.get("id"), "project_name", project.get("name")));
        return out;
    }

    private List<Object> tasks(String user) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> task : maps(seed.get("tasks")))
            if (members((String) task.get("project")).contains(user))
                out.add(map("project_name", task.get("project"), "ticket_id", task.get("id"),
                        "ticket_summary", task.get("summary"), "ticket_type", task.get("type"),
                        "ticket_owner", task.get("owner"), "ticket_reporter", task.get("reporter"),
                        "ticket_status", task.get("status"), "ticket_reasons", task.get("reasons")));
        return out;
    }

    private List<?> members(String project) {
        for (Map<String, Object> candidate : maps(seed.get("projects")))
            if (candidate.get("name").equals(project))
                return (List<?>) candidate.get("members");
        return Collections.emptyList();
    }

    private Map<String, Object> task(String project, long id) {
        for (Map<String, Object> task : maps(seed.get("tasks")))
            if (task.get("project").equals(project) && ((Number) task.get("id")).longValue() == id)
                return task;
        return null;
    }

    /** The seed's days back from today, as "dd-MMM-yyyy" (the app's form). */
    private List<Object> unlockedDates(String user) {
        List<Object> out = new ArrayList<>();
        Object daysAgo = ((Map<?, ?>) seed.get("unlocked_days_ago")).get(user);
        for (Object days : daysAgo == null ? Collections.emptyList() : (List<?>) daysAgo)
            out.add(LocalDate.now(ZONE).minusDays(((Number) days).longValue())
                    .format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH)));
        return out;
    }

    /** The user's seeded swipe times on each weekday of the 35 days before today. */
    private List<Object> swipes(String user) {
        List<Object> out = new ArrayList<>();
        Map<?, ?> times = (Map<?, ?>) ((Map<?, ?>) seed.get("swipes")).get(user);
        for (int back = 35; times != null && back >= 1; back--) {
            LocalDate day = LocalDate.now(ZONE).minusDays(back);
            if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY)
                continue;
            long minutes = Duration.between(LocalTime.parse((String) times.get("in")), LocalTime.parse((String) times.get("out"))).toMinutes();
            out.add(map("swiped_date", day.atStartOfDay(ZONE).toEpochSecond(), "swiped_in", times.get("in"),
                    "swiped_out", times.get("out"), "swiped_hours", String.format("%02d:%02d", minutes / 60, minutes % 60)));
        }
        return out;
    }

    private List<Object> ticketsOf(String user) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> ticket : tickets.values())
            if (ticket.get("employee").equals(user))
                out.add(ticket);
        return out;
    }

    private List<Object> employees(String manager) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> user : users.values()) {
            if (!manager.equals(user.get("manager")))
                continue;
            double seconds = 0;
            for (Object ticket : ticketsOf((String) user.get("name")))
                seconds += ((Number) ((Map<?, ?>) ticket).get("seconds_worked")).doubleValue();
            out.add(map("employee_name", user.get("name"), "employee_hours_worked", seconds / 3600));
        }
        return out;
    }

    private Object employeeTimesheets(String manager, String employee) {
        Map<String, Object> user = users.get(employee);
        if (user == null || !manager.equals(user.get("manager")))
            throw new Refusal(403, "Only the manager of " + employee + " may see these timesheets");
        return map("employee", employee, "timesheets", ticketsOf(employee));
    }

    // Timesheets

    /**
     * Creates (old == null) or changes a ticket of the user. Refused: a task not open to the user
     * or closed, a second entry with the same task, workplace and reason on a day, a day over 24
     * hours.
     */
    private Map<String, Object> saveTicket(String user, Map<String, String> p, Map<String, Object> old, long status) {
        String project = p.get("project_name");
        long taskId = number(p, "ticket_id").longValue();
        long date = number(p, "date_worked").longValue();
        double seconds = number(p, "seconds_worked").doubleValue();
        String workplace = text(p, "workplace"), reason = text(p, "reason");
        String day = Instant.ofEpochSecond(date).atZone(ZONE).format(DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.ENGLISH));
        Map<String, Object> task = task(project, taskId);
        if (task == null || !members(project).contains(user))
            refuse("Task #" + taskId + " is not open to you in project " + project);
        if ("closed".equals(task.get("status")))
            refuse("Task #" + taskId + " is closed");
        if (seconds <= 0)
            throw new Refusal(400, "seconds_worked must be above 0");
        double total = seconds;
        for (Map<String, Object> other : tickets.values()) {
            if (other == old || !other.get("employee").equals(user) || ((Number) other.get("date_worked")).longValue() != date)
                continue;
            total += ((Number) other.get("seconds_worked")).doubleValue();
            if (other.get("project_name").equals(project) && ((Number) other.get("ticket_id")).longValue() == taskId
                    && other.get("workplace").equals(workplace) && other.get("reason").equals(reason))
                refuse("Duplicate entry for same workplace and reason on " + day);
        }
        if (total > 24 * 3600)
            refuse("Time entered for " + day + " is more than 24 hours");
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> ticket = old;
        if (ticket == null) {
            ticket = map("timesheet_id", nextTicketId, "employee", user, "time_enrolled", now);
            tickets.put(nextTicketId++, ticket);
        }
        ticket.put("project_name", project);
        ticket.put("ticket_id", taskId);
        ticket.put("ticket_summary", task.get("summary"));
        ticket.put("workplace", workplace);
        ticket.put("reason", reason);
        ticket.put("seconds_worked", seconds);
        ticket.put("comments", p.containsKey("comments") ? p.get("comments") : "");
        ticket.put("date_worked", date);
        ticket.put("modified_on", now);
        ticket.put("ticket_time_status", status);
        return ticket;
    }

    /** The user's own ticket named by timesheet_id, refused once it is submitted or approved. */
    private Map<String, Object> editable(String user, Map<String, String> p) {
        long id = number(p, "timesheet_id").longValue();
        Map<String, Object> ticket = tickets.get(id);
        if (ticket == null || !ticket.get("employee").equals(user))
            throw new Refusal(404, "Timesheet " + id + " not found");
        if (!EDITABLE.contains(ticket.get("ticket_time_status")))
            refuse("Timesheet " + id + " is submitted or approved and can no longer be changed");
        return ticket;
    }

    private Object deleteTicket(String user, Map<String, String> p) {
        Map<String, Object> ticket = editable(user, p);
        tickets.remove(ticket.get("timesheet_id"));
        return map("timesheet_id", ticket.get("timesheet_id"), "deleted", true);
    }

    /** ticket_time_status from the request (the first allowed code when absent). */
    private static long status(Map<String, String> p, long... allowed) {
        long status = p.containsKey("ticket_time_status") ? number(p, "ticket_time_status").longValue() : allowed[0];
        for (long code : allowed)
            if (code == status)
                return status;
        throw new Refusal(400, "ticket_time_status " + status + " is not allowed here");
    }

    // Feedback and account

    private Object feedback(String user, String comments) {
        if (comments == null || comments.trim().isEmpty())
            throw new Refusal(400, "comments are required");
        feedback.add(map("username", user, "comments", comments));
        return map("id", feedback.size(), "username", user, "received", true);
    }

    private Object accountChange(String user, Map<String, String> p) {
        users.get(user).put("account", p.get("current_account"));
        return map("username", user, "previous_account", p.get("previous_account"), "account", p.get("current_account"));
    }

    // Helpers

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object list) {
        return list == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) list;
    }

    private static Number number(Map<String, String> p, String key) {
        try {
            return Double.valueOf(p.get(key));
        } catch (NullPointerException | NumberFormatException e) {
            throw new Refusal(400, key + " is missing or not a number");
        }
    }

    private static String text(Map<String, String> p, String key) {
        if (p.get(key) == null || p.get(key).isEmpty())
            throw new Refusal(400, key + " is required");
        return p.get(key);
    }

    private static Map<String, String> form(String raw) throws UnsupportedEncodingException {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return out;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                out.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
