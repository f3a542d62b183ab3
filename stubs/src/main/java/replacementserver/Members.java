// Part of the replacement server (see ReplacementServer): the member store shared by the cloud
// (cloud.example, sync.ledger-cloud.example), the social-login exchange (www.ledger-portal.example)
// and the points server (www.points-service.example). It starts empty and lives in memory; the
// access tokens it hands out at login are the ones all three accept.
package replacementserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Members {

    static final class Member {
        final String id;
        final String email;
        final String passwordHash;
        String mobileCode = "";
        String verifyCode = "";
        int points;
        final Set<String> redeemedCodes = new HashSet<>();
        final Set<String> invoiceNumbers = new HashSet<>();
        final List<Map<String, Object>> uploadedInvoices = new ArrayList<>();
        final List<Backup> backups = new ArrayList<>();

        Member(String id, String email, String passwordHash) {
            this.id = id;
            this.email = email;
            this.passwordHash = passwordHash;
        }
    }

    static final class Backup {
        final String fileId;
        final String fileName;
        final String container;
        final long size;
        final int records;
        final java.nio.file.Path file;

        Backup(String fileId, String fileName, String container, long size, int records, java.nio.file.Path file) {
            this.fileId = fileId;
            this.fileName = fileName;
            this.container = container;
            this.size = size;
            this.records = records;
            this.file = file;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Member> byEmail = new HashMap<>();
    private final Map<String, Member> bySocialKey = new HashMap<>();
    private final Map<String, Member> byToken = new HashMap<>();
    private int nextId = 1;

    /** A new member, or null when the e-mail address is taken. */
    synchronized Member signUp(String email, String password) {
        String key = email.toLowerCase();
        if (byEmail.containsKey(key)) return null;
        Member m = new Member(String.valueOf(nextId++), email, hash(password));
        byEmail.put(key, m);
        return m;
    }

    /** A new access token, or null when the e-mail address or the password is wrong. */
    synchronized String login(String email, String password) {
        Member m = byEmail.get(email.toLowerCase());
        if (m == null || !m.passwordHash.equals(hash(password))) return null;
        return newToken(m);
    }

    /** A new access token for the member of this social-login token, created on first use. */
    synchronized String socialLogin(String appId, String authToken) {
        Member m = bySocialKey.computeIfAbsent(appId + "\n" + authToken,
                k -> new Member(String.valueOf(nextId++), "", ""));
        return newToken(m);
    }

    /** The member the token was given to, or null. */
    synchronized Member byToken(String token) {
        return byToken.get(token);
    }

    synchronized String randomId(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < bytes; k++) b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    private String newToken(Member m) {
        String token = randomId(24);
        byToken.put(token, m);
        return token;
    }

    private static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
