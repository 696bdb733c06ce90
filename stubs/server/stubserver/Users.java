// Stand-in for the app's servers: accounts, tokens, password recovery, profile images and
// subscriptions, kept in memory while the server runs. Not the real service.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubserver.StubServer.Reply;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Users {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CODE_LIFETIME_MS = 30 * 60 * 1000;

    private static final class User {
        String username, email, name, lastName, image, imageType;
        byte[] salt, hash;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** username -> {code, expiry millis} */
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String> resetTokens = new HashMap<>();
    private final Map<String, Map<Integer, JsonObject>> subscriptions = new HashMap<>();

    Users() {
        for (JsonElement e : StubServer.load("users.json").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            create(Content.str(u, "email"), Content.str(u, "password"), Content.str(u, "name"), Content.str(u, "last_name"));
        }
    }

    String userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    // ---- accounts

    Reply login(JsonObject body) {
        User u = find(Content.str(body, "email"));
        if (u == null || !MessageDigest.isEqual(u.hash, hash(Content.str(body, "password"), u.salt)))
            return Reply.error(401, "Invalid credentials");
        return session(u);
    }

    Reply register(JsonObject body) {
        boolean auto = body.has("auto") && body.get("auto").getAsBoolean();
        String email = Content.str(body, "email"), password = Content.str(body, "password");
        if (!body.has("email") || !body.has("password") || (!auto && !body.has("name"))) return Reply.error(400, "Missing fields");
        if (!validEmail(email)) return Reply.error(400, "Invalid email");
        if (password.length() < 6) return Reply.error(400, "Password must have at least 6 characters");
        if (find(email) != null) return Reply.error(409, "User already exist");
        return session(create(email, password, Content.str(body, "name"), Content.str(body, "last_name")));
    }

    Reply update(String username, JsonObject body, String caller) {
        User u = find(username);
        Reply denied = owner(u, caller);
        if (denied != null) return denied;
        if (body.has("email")) {
            String email = Content.str(body, "email");
            if (!validEmail(email)) return Reply.error(400, "Invalid email");
            User other = find(email);
            if (other != null && other != u) return Reply.error(409, "User already exist");
            u.email = email;
        }
        if (body.has("name")) u.name = Content.str(body, "name");
        if (body.has("last_name")) u.lastName = Content.str(body, "last_name");
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("user", json(u));
        return Reply.ok(o);
    }

    Reply changePassword(String username, JsonObject body, String caller) {
        User u = find(username);
        Reply denied = owner(u, caller);
        if (denied != null) return denied;
        String password = Content.str(body, "password");
        if (password.length() < 6) return Reply.error(400, "Password must have at least 6 characters");
        setPassword(u, password);
        return Reply.flag("success", true);
    }

    // ---- recovery by code

    Reply recover(JsonObject body) {
        User u = find(Content.str(body, "email"));
        if (u == null) return Reply.error(404, "User not found");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(u.username, new String[]{code, Long.toString(System.currentTimeMillis() + CODE_LIFETIME_MS)});
        System.out.println("[stubserver] password recovery code for " + u.email + ": " + code);
        return Reply.flag("success", true);
    }

    /** Development only: the pending recovery code of an account, since no mail is sent. */
    Reply devRecoveryCode(String email) {
        User u = find(email);
        String[] c = u == null ? null : codes.get(u.username);
        if (c == null) return Reply.error(404, "No pending code");
        JsonObject o = new JsonObject();
        o.addProperty("email", u.email);
        o.addProperty("code", c[0]);
        return Reply.ok(o);
    }

    Reply checkCode(JsonObject body) {
        User u = find(Content.str(body, "email"));
        String[] c = u == null ? null : codes.get(u.username);
        if (c == null || !c[0].equals(Content.str(body, "code")) || Long.parseLong(c[1]) < System.currentTimeMillis())
            return Reply.error(400, "Wrong code");
        codes.remove(u.username);
        String token = newToken();
        resetTokens.put(token, u.username);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return Reply.ok(o);
    }

    Reply passwordByCode(JsonObject body) {
        User u = find(Content.str(body, "email"));
        String token = Content.str(body, "token"), password = Content.str(body, "password");
        if (u == null || !u.username.equals(resetTokens.get(token))) return Reply.error(400, "Invalid token");
        if (password.length() < 6) return Reply.error(400, "Password must have at least 6 characters");
        resetTokens.remove(token);
        setPassword(u, password);
        return Reply.flag("success", true);
    }

    // ---- profile image

    Reply uploadImage(String username, JsonObject body, String caller) {
        User u = find(username);
        Reply denied = owner(u, caller);
        if (denied != null) return denied;
        String image = Content.str(body, "image").replaceAll("\\s", "");
        try {
            if (image.isEmpty() || Base64.getDecoder().decode(image).length == 0) return Reply.error(400, "Empty image");
        } catch (IllegalArgumentException e) {
            return Reply.error(400, "Image must be base64");
        }
        u.image = image;
        u.imageType = body.has("type") ? Content.str(body, "type") : "image/png";
        return Reply.flag("success", true);
    }

    Reply image(String username) {
        User u = find(username);
        if (u == null || u.image == null) return Reply.error(404, "No image");
        JsonObject o = new JsonObject();
        o.addProperty("image", u.image);
        o.addProperty("type", u.imageType);
        return Reply.ok(o);
    }

    // ---- subscriptions

    Reply subscriptions(String username) {
        User u = find(username);
        if (u == null) return Reply.error(404, "User not found");
        JsonArray data = new JsonArray();
        subscriptions.getOrDefault(u.username, Map.of()).values().forEach(s -> data.add(s.deepCopy()));
        JsonObject o = new JsonObject();
        o.add("data", data);
        return Reply.ok(o);
    }

    /** Stores (user, type) -> subscribed, language. Always 200; success false when it cannot. */
    Reply subscribe(String username, JsonObject body, String caller) {
        User u = find(username);
        if (u == null || !u.username.equals(caller) || !body.has("type") || !body.has("subscribed")) return Reply.flag("success", false);
        JsonObject s = new JsonObject();
        s.addProperty("type", body.get("type").getAsInt());
        s.addProperty("subscribed", body.get("subscribed").getAsBoolean());
        s.addProperty("language", "es".equals(Content.str(body, "language")) ? "es" : "en");
        subscriptions.computeIfAbsent(u.username, k -> new TreeMap<>()).put(body.get("type").getAsInt(), s);
        return Reply.flag("success", true);
    }

    // ---- helpers

    private User create(String email, String password, String name, String lastName) {
        User u = new User();
        u.username = email.toLowerCase(Locale.ROOT);
        u.email = email;
        u.name = name;
        u.lastName = lastName;
        setPassword(u, password);
        users.put(u.username, u);
        return u;
    }

    /** By username or current email, ignoring case. */
    private User find(String key) {
        if (key == null || key.isEmpty()) return null;
        User u = users.get(key.toLowerCase(Locale.ROOT));
        if (u != null) return u;
        for (User x : users.values()) if (x.email.equalsIgnoreCase(key)) return x;
        return null;
    }

    private static Reply owner(User u, String caller) {
        if (u == null) return Reply.error(404, "User not found");
        if (caller == null) return Reply.error(401, "Unauthorized");
        if (!u.username.equals(caller)) return Reply.error(403, "Forbidden");
        return null;
    }

    private Reply session(User u) {
        String token = newToken();
        tokens.put(token, u.username);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.add("user", json(u));
        return Reply.ok(o);
    }

    private static JsonObject json(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("username", u.username);
        o.addProperty("email", u.email);
        o.addProperty("name", u.name);
        o.addProperty("last_name", u.lastName);
        return o;
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static void setPassword(User u, String password) {
        u.salt = new byte[16];
        RANDOM.nextBytes(u.salt);
        u.hash = hash(password, u.salt);
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10_000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
