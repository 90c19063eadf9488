// Stand-in for the university's student portal (its login, gstudent, glearn, gu and cdl sites), which
// can't be reached here: a small HTTP server on loopback that renders, from stubs/portal-data.txt, the
// pages that the app reads, for the student signed in through its Login.aspx form.
// Run alone: java stubs/PortalServer.java [port] [data file]; it prints the URL it listens on.
// The app is pointed at it with the system property gitamite.portal=<that URL>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PortalServer {
    /** A student's records by kind ("attendance", "day", ...), each a list of field lists. */
    record Student(String id, String password, String name, Map<String, List<String[]>> records) {
        List<String[]> all(String kind) {
            return records.getOrDefault(kind, List.of());
        }
    }

    private final Map<String, List<String[]>> portal = new HashMap<>();
    private final Map<String, Student> students = new LinkedHashMap<>();
    private final Map<String, Student> sessions = new ConcurrentHashMap<>();
    private final Map<String, Student> glearnTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> glearnSessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String viewState = token();

    PortalServer(Path data) throws IOException {
        Student student = null;
        for (String line : Files.readAllLines(data)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String kind = line.substring(0, line.indexOf(':')).trim();
            String[] fields = line.substring(line.indexOf(':') + 1).trim().split("\\s*\\|\\s*");
            if (kind.equals("student")) {
                student = new Student(fields[0], fields[1], fields[2], new HashMap<>());
                students.put(student.id(), student);
            } else {
                (student == null ? portal : student.records()).computeIfAbsent(kind, k -> new ArrayList<>()).add(fields);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/portal-data.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PortalServer portal = new PortalServer(data);
        server.createContext("/", exchange -> {
            try (exchange) {
                portal.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private String token() {
        return Long.toHexString(random.nextLong());
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String cookie = cookie(exchange, "session");
        Student student = cookie == null ? null : sessions.get(cookie);
        if (path.equals("/Login.aspx")) {
            login(exchange);
        } else if (path.equals("/results")) {
            send(exchange, 200, "text/html", page(results()));
        } else if (student == null) {
            // Every other page is the signed-in student's: without a session, the login form.
            send(exchange, 200, "text/html", loginForm());
        } else if (path.startsWith("/student/")) {
            glearn(exchange, path, query, student, cookie);
        } else if (path.equals("/Download.aspx")) {
            String[] file = portal.get("download").get(Integer.parseInt(query.get("file")));
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file[1] + "\"");
            send(exchange, 200, "application/octet-stream", file[2]);
        } else {
            String body = switch (path) {
                case "/Home/GetAttendance/" -> page("<input type=\"hidden\" id=\"userId\" value=\"" + student.id() + "\">");
                case "/Home/GetAttendancedatachart" -> page(table(student.all("attendance"), "Code", "Subject", "Attendance %"));
                case "/Home/Gettimetable" -> page(timetable(student) + table(student.all("course"), "Code", "Course"));
                case "/Home/GetCourseStructure" -> page(table(student.all("course"), "Code", "Course", "Type", "Credits"));
                case "/Home/Newgleanencry" -> glearnRedirect(student);
                case "/Home/GetAcademictrack" -> page(semesters(student));
                case "/Home/getsubjectslist" -> grades(student, query.get("semester"));
                case "/Home/getMoreNotices" -> page(notices());
                case "/Downloads.aspx" -> page(downloads());
                default -> null;
            };
            if (body == null) send(exchange, 404, "text/html", page("Not found"));
            else send(exchange, 200, path.equals("/Home/getsubjectslist") ? "application/json" : "text/html", body);
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 200, "text/html", loginForm());
            return;
        }
        Map<String, String> form = multipart(exchange);
        Student student = students.get(form.getOrDefault("txtusername", ""));
        if (student == null || !student.password().equals(form.get("password")) || !viewState.equals(form.get("__VIEWSTATE"))) {
            send(exchange, 200, "text/html", loginForm());
            return;
        }
        String session = token();
        sessions.put(session, student);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
        send(exchange, 200, "text/html", page("<h1>Welcome, " + esc(student.name()) + "</h1><a href=\"/student/dashboard\">dashboard</a>"));
    }

    private String loginForm() {
        return page("<form method=\"post\" action=\"Login.aspx\" enctype=\"multipart/form-data\">"
                + hidden("__VIEWSTATE", viewState) + hidden("__VIEWSTATEGENERATOR", "C2EE9ABB")
                + hidden("__EVENTVALIDATION", Integer.toHexString(viewState.hashCode()))
                + "<input name=\"txtusername\"><input name=\"password\" type=\"password\">"
                + "<input type=\"submit\" name=\"Submit\" value=\"LOGIN\"></form>");
    }

    /** The student portal hands glearn a one-time token; glearn's pages need a session that used one. */
    private String glearnRedirect(Student student) {
        String token = token();
        glearnTokens.put(token, student);
        return page("<script>window.location.href = 'https://glearn.gitam.edu/student/sso?token=" + token + "';</script>");
    }

    private void glearn(HttpExchange exchange, String path, Map<String, String> query, Student student, String session) throws IOException {
        if (path.equals("/student/sso") && glearnTokens.remove(query.getOrDefault("token", "")) == student) {
            glearnSessions.put(session, true);
            send(exchange, 200, "text/html", page("<h1>glearn</h1>"));
        } else if (path.equals("/student/my_courses") && glearnSessions.containsKey(session)) {
            send(exchange, 200, "text/html", page(myCourses(student)));
        } else {
            send(exchange, 200, "text/html", loginForm());
        }
    }

    private String myCourses(Student student) {
        Map<String, StringBuilder> semesters = new LinkedHashMap<>();
        for (String[] enrolled : student.all("enrolled")) {
            String[] course = course(student, enrolled[1]);
            semesters.computeIfAbsent(enrolled[0], k -> new StringBuilder()).append("<div class=\"cardBox\"><h3>")
                    .append(esc(course[1])).append("</h3><h4>").append(esc(course[2])).append("</h4></div>");
        }
        StringBuilder html = new StringBuilder();
        semesters.forEach((semester, cards) -> html.append("<h6>").append(esc(semester)).append("</h6>"));
        semesters.forEach((semester, cards) -> html.append("<div class=\"box-inner\">").append(cards).append("</div>"));
        return html.toString();
    }

    private static String[] course(Student student, String code) {
        return student.all("course").stream().filter(c -> c[0].equals(code)).findFirst().orElseThrow();
    }

    private static String timetable(Student student) {
        StringBuilder html = new StringBuilder("<table><tr><th>Day</th>");
        for (String period : student.all("periods").get(0)) html.append("<th>").append(esc(period)).append("</th>");
        html.append("<th>Hours</th></tr>");
        for (String[] day : student.all("day")) {
            html.append("<tr>");
            for (String cell : day) html.append("<td>").append(esc(cell)).append("</td>");
            html.append("<td>").append(day.length - 1).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    private static String semesters(Student student) {
        StringBuilder html = new StringBuilder("<select id=\"semester\"><option value=\"\">Select semester</option>");
        student.all("grade").stream().map(g -> g[0]).distinct().forEach(semester ->
                html.append("<option value=\"").append(semester).append("\">Semester ").append(semester).append("</option>"));
        return html.append("</select>").toString();
    }

    private static String grades(Student student, String semester) {
        StringBuilder json = new StringBuilder("{\"lists\":[");
        for (String[] grade : student.all("grade")) {
            if (!grade[0].equals(semester)) continue;
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"Subject\":\"").append(grade[1].replace("\"", "\\\"")).append("\",\"subject_grade\":\"")
                    .append(grade[2].replace("\"", "\\\"")).append("\"}");
        }
        return json.append("]}").toString();
    }

    private String notices() {
        StringBuilder html = new StringBuilder("<ul>");
        List<String[]> notices = portal.getOrDefault("notice", List.of());
        for (int i = 0; i < notices.size(); i++) {
            html.append("<li><i>pdf</i> <a href=\"/notices/").append(i).append(".pdf\">DATA ")
                    .append(esc(notices.get(i)[0])).append(" : ").append(esc(notices.get(i)[1])).append("</a></li>");
        }
        return html.append("</ul>").toString();
    }

    private String results() {
        StringBuilder html = new StringBuilder("<div id=\"search-events\">");
        for (String[] event : portal.getOrDefault("result", List.of())) {
            html.append("<div class=\"event-wrapper\"><div class=\"event-calender-holder\">").append(esc(event[0]))
                    .append("</div><div class=\"event-content-holder\"><h3>").append(esc(event[1])).append("</h3><ul><li>")
                    .append(esc(event[2])).append("</li><li>").append(esc(event[3])).append("</li></ul></div></div>");
        }
        return html.append("</div>").toString();
    }

    private String downloads() {
        StringBuilder html = new StringBuilder("<table id=\"ContentPlaceHolder1_GridView1\">");
        List<String[]> downloads = portal.getOrDefault("download", List.of());
        for (int i = 0; i < downloads.size(); i++) {
            html.append("<tr><td><a href=\"Download.aspx?file=").append(i).append("\"><font color=\"Black\">")
                    .append(esc(downloads.get(i)[0])).append("</font></a></td></tr>");
        }
        return html.append("</table>").toString();
    }

    /** The rows' first fields, one column a header. */
    private static String table(List<String[]> rows, String... headers) {
        StringBuilder html = new StringBuilder("<table><thead><tr>");
        for (String header : headers) html.append("<th>").append(esc(header)).append("</th>");
        html.append("</tr></thead><tbody>");
        for (String[] row : rows) {
            html.append("<tr>");
            for (int i = 0; i < headers.length; i++) html.append("<td>").append(esc(row[i])).append("</td>");
            html.append("</tr>");
        }
        return html.append("</tbody></table>").toString();
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><title>Portal</title></head><body>" + body + "</body></html>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" id=\"" + name + "\" value=\"" + value + "\">";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";\\s*")) {
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The fields of a multipart/form-data body. */
    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return form;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headersEnd + 4);
            form.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
