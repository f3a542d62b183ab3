// Part of the replacement server (see ReplacementServer). Stands in for the cloud API at
// https://cloud.example/api and https://sync.ledger-cloud.example/api (one member store for both):
// sign-up, e-mail login, backup upload (into the container its path names: android, ios),
// upload history and backup download; and for the social-login exchange at
// https://www.ledger-portal.example/a/auth. Backups are kept as files under
// target/server/backups, their list in memory.
package replacementserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Cloud {
    private static final Pattern HISTORY = Pattern.compile("/api/Members/([^/]+)/uploadHistory");
    private static final Pattern UPLOAD = Pattern.compile("/api/db/([^/]+)/upload");
    private static final Pattern DOWNLOAD = Pattern.compile("/api/Members/([^/]+)/download/([^/]+)/([^/]+)");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Members members;
    private final Path backupDir;

    Cloud(Members members, Path backupDir) {
        this.members = members;
        this.backupDir = backupDir;
    }

    /** cloud.example and sync.ledger-cloud.example */
    void serve(Call c) throws IOException {
        Matcher m;
        if (c.method.equals("POST") && c.path.equals("/api/Members")) {
            signUp(c);
        } else if (c.method.equals("POST") && c.path.equals("/api/Members/login")) {
            login(c);
        } else if (c.method.equals("POST") && (m = UPLOAD.matcher(c.path)).matches()) {
            upload(c, m.group(1));
        } else if (c.method.equals("GET") && (m = HISTORY.matcher(c.path)).matches()) {
            history(c, m.group(1));
        } else if (c.method.equals("GET") && (m = DOWNLOAD.matcher(c.path)).matches()) {
            download(c, m.group(1), m.group(2), m.group(3));
        } else {
            c.json(404, error(404, "no such endpoint"));
        }
    }

    /** www.ledger-portal.example: POST /a/auth with auth_token and app_id. */
    void servePortal(Call c) throws IOException {
        if (!c.method.equals("POST") || !c.path.equals("/a/auth")) {
            c.json(404, error(404, "no such endpoint"));
        } else if (c.param("auth_token").isEmpty() || c.param("app_id").isEmpty()) {
            c.json(401, error(401, "auth_token and app_id are required"));
        } else {
            String token = members.socialLogin(c.param("app_id"), c.param("auth_token"));
            c.json(200, loginReply(token));
        }
    }

    private void signUp(Call c) throws IOException {
        String email = c.param("email");
        String password = c.param("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty()) {
            c.json(400, error(400, "a valid email and a password are required"));
            return;
        }
        Members.Member m = members.signUp(email, password);
        if (m == null) {
            c.json(422, error(422, "The email is already registered: " + email));
            return;
        }
        // The carrier the member brings along, if the sign-up form names one.
        synchronized (members) {
            m.mobileCode = c.param("mobile_code");
            m.verifyCode = c.param("verify_code");
        }
        c.json(200, Json.obj("email", m.email, "id", m.id));
    }

    private void login(Call c) throws IOException {
        String token = members.login(c.param("email"), c.param("password"));
        if (token == null) c.json(401, error(401, "login failed"));
        else c.json(200, loginReply(token));
    }

    private Map<String, Object> loginReply(String token) {
        Members.Member m = members.byToken(token);
        return Json.obj("id", token, "ttl", 1209600, "userId", m.id);
    }

    private void upload(Call c, String container) throws IOException {
        Members.Member m = members.byToken(c.param("access_token"));
        if (m == null) {
            c.json(401, error(401, "Authorization Required"));
            return;
        }
        Part file = null;
        for (Part p : multipart(c)) {
            if (p.name.equals("myfile")) file = p;
        }
        if (file == null || file.fileName.isEmpty()) {
            c.json(400, error(400, "multipart field \"myfile\" with a file is required"));
            return;
        }
        String fileId = members.randomId(8);
        Path stored = backupDir.resolve(m.id).resolve(fileId);
        Files.createDirectories(stored.getParent());
        Files.write(stored, file.bytes);
        int records = Math.max(SqliteRows.count(file.bytes, "rec_table"), 0);
        Members.Backup b = new Members.Backup(fileId, file.fileName, container, file.bytes.length, records, stored);
        synchronized (members) {
            m.backups.add(0, b);
        }
        c.json(200, describe(b));
    }

    /** The member's backups, newest first. The filter the client means to send is ignored. */
    private void history(Call c, String userId) throws IOException {
        Members.Member m = owner(c, userId);
        if (m == null) return;
        List<Object> list = new ArrayList<>();
        synchronized (members) {
            for (Members.Backup b : m.backups) list.add(describe(b));
        }
        c.json(200, list);
    }

    private void download(Call c, String userId, String container, String fileId) throws IOException {
        Members.Member m = owner(c, userId);
        if (m == null) return;
        Members.Backup found = null;
        synchronized (members) {
            for (Members.Backup b : m.backups) {
                if (b.fileId.equals(fileId) && b.container.equals(container)) found = b;
            }
        }
        if (found == null) c.json(404, error(404, "no such file"));
        else c.send(200, "application/octet-stream", Files.readAllBytes(found.file));
    }

    /** The member of the access token when it is the one the path names; otherwise answers 401. */
    private Members.Member owner(Call c, String userId) throws IOException {
        Members.Member m = members.byToken(c.param("access_token"));
        if (m == null || !m.id.equals(userId)) {
            c.json(401, error(401, "Authorization Required"));
            return null;
        }
        return m;
    }

    private static Map<String, Object> describe(Members.Backup b) {
        return Json.obj("fileName", b.fileName, "fileId", b.fileId, "records", b.records,
                "filesize", b.size, "container", b.container);
    }

    static Map<String, Object> error(int status, String message) {
        return Json.obj("error", Json.obj("statusCode", status, "message", message));
    }

    private static final class Part {
        String name = "";
        String fileName = "";
        byte[] bytes;
    }

    /** The parts of a multipart/form-data body. */
    private static List<Part> multipart(Call c) {
        List<Part> parts = new ArrayList<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(c.contentType());
        if (!c.contentType().startsWith("multipart/form-data") || !bm.find()) return parts;
        byte[] body = c.body();
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) p.name = name.group(1);
            Matcher file = FILENAME.matcher(headers);
            if (file.find()) p.fileName = file.group(1);
            // The content ends with the CRLF that comes before the next delimiter.
            int contentStart = headersEnd + 4;
            int contentEnd = Math.max(contentStart, next - 2);
            p.bytes = java.util.Arrays.copyOfRange(body, contentStart, contentEnd);
            parts.add(p);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int k = from; k <= data.length - pattern.length; k++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[k + j] != pattern[j]) continue outer;
            }
            return k;
        }
        return -1;
    }
}
