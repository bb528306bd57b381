/*
 * Stand-in for the app's Parse server, written from the calls the app makes through the real Parse
 * Android SDK (its REST protocol): sign-up, login, current user (users/me), logout, password reset,
 * user queries by equal fields, user fetch and save, installation save and the cloud function
 * loginWithGoogle. Users and sessions live in memory. Served on the shared LocalServer under /1/.
 * Not part of the app.
 */
package parseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import localserver.LocalServer;

public class ParseServerStandIn implements HttpHandler {

    public static final String PATH = "/1/";

    // Parse's error codes.
    private static final int OBJECT_NOT_FOUND = 101;
    private static final int INVALID_JSON = 107;
    private static final int INVALID_SESSION_TOKEN = 209;
    private static final int USERNAME_MISSING = 200;
    private static final int PASSWORD_MISSING = 201;
    private static final int USERNAME_TAKEN = 202;
    private static final int EMAIL_TAKEN = 203;
    private static final int EMAIL_NOT_FOUND = 205;
    private static final int SESSION_MISSING = 206;

    private static final String USER_CLASS = "_User";

    private final SecureRandom random = new SecureRandom();
    /** Objects by class name, then object id. Users keep their password under "password". */
    private final Map<String, Map<String, JSONObject>> classes = new HashMap<>();
    /** Session token to user id. */
    private final Map<String, String> sessions = new HashMap<>();
    private final List<String> passwordResetEmails = new ArrayList<>();

    /** Starts a new, empty server on the shared LocalServer (replacing an earlier one). */
    public static ParseServerStandIn install() throws IOException {
        ParseServerStandIn server = new ParseServerStandIn();
        LocalServer.get().register(PATH, server);
        return server;
    }

    /** The emails a password reset was asked for, in order. */
    public synchronized List<String> passwordResetEmails() {
        return new ArrayList<>(passwordResetEmails);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        String text = LocalServer.body(exchange);
        int code = 200;
        JSONObject reply;
        try {
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String method = body.optString("_method", exchange.getRequestMethod());
            body.remove("_method");
            String session = exchange.getRequestHeaders().getFirst("X-Parse-Session-Token");
            reply = route(method, path.split("/"), body, session);
            if (method.equals("POST") && reply.has("createdAt"))
                code = 201;
        } catch (ParseError e) {
            code = e.code == OBJECT_NOT_FOUND ? 404 : 400;
            reply = error(e.code, e.getMessage());
        } catch (JSONException e) {
            code = 400;
            reply = error(INVALID_JSON, "invalid JSON");
        }
        LocalServer.reply(exchange, code, "application/json", reply.toString());
    }

    private JSONObject route(String method, String[] path, JSONObject body, String session)
            throws JSONException, ParseError {
        switch (path[0]) {
            case "users": // users/me
                return withSession(userBySession(session), session);
            case "login":
                return logIn(body.optString("username"), body.optString("password"));
            case "logout":
                sessions.remove(session);
                return new JSONObject();
            case "requestPasswordReset":
                return requestPasswordReset(body.optString("email"));
            case "functions":
                return callFunction(path[1], body);
            case "classes":
                String className = path[1];
                String id = path.length > 2 ? path[2] : null;
                if (id == null && method.equals("GET"))
                    return find(className, body);
                if (id == null && className.equals(USER_CLASS))
                    return signUp(body);
                if (id == null)
                    return create(className, body);
                if (method.equals("GET"))
                    return publicCopy(get(className, id));
                // A DELETE request also reaches this update, with an empty body, so the object
                // stays stored, unlike Parse Server, which deletes it.
                return update(className, get(className, id), body, session);
        }
        throw new ParseError(OBJECT_NOT_FOUND, "unsupported path " + String.join("/", path));
    }

    private JSONObject signUp(JSONObject body) throws JSONException, ParseError {
        if (body.optString("username").isEmpty())
            throw new ParseError(USERNAME_MISSING, "bad or missing username");
        if (body.optString("password").isEmpty())
            throw new ParseError(PASSWORD_MISSING, "password is required");
        JSONObject user = create(USER_CLASS, body);
        return withSession(user, newSession(user.getString("objectId")));
    }

    private JSONObject logIn(String username, String password) throws JSONException, ParseError {
        for (JSONObject user : objects(USER_CLASS).values())
            if (username.equals(user.optString("username")) && password.equals(user.optString("password")))
                return withSession(publicCopy(user), newSession(user.getString("objectId")));
        throw new ParseError(OBJECT_NOT_FOUND, "Invalid username/password.");
    }

    private JSONObject requestPasswordReset(String email) throws ParseError {
        if (first(USER_CLASS, "email", email) == null)
            throw new ParseError(EMAIL_NOT_FOUND, "No user found with email " + email + ".");
        passwordResetEmails.add(email);
        return new JSONObject();
    }

    /**
     * loginWithGoogle: a session for the user whose username is the Google id, or an empty result
     * when there is none. The Google token itself cannot be checked here.
     */
    private JSONObject callFunction(String name, JSONObject params) throws JSONException, ParseError {
        if (!name.equals("loginWithGoogle"))
            throw new ParseError(141, "Invalid function: \"" + name + "\"");
        JSONObject user = first(USER_CLASS, "username", params.optString("userId"));
        return new JSONObject().put("result", user == null ? "" : newSession(user.getString("objectId")));
    }

    private JSONObject find(String className, JSONObject body) throws JSONException {
        Object where = body.opt("where");
        JSONObject constraints = where instanceof String ? new JSONObject((String) where)
                : where instanceof JSONObject ? (JSONObject) where : new JSONObject();
        // Without a limit every match is returned, unlike Parse Server, which defaults to 100;
        // skip, order and count are ignored here.
        int limit = body.optInt("limit", Integer.MAX_VALUE);
        JSONArray results = new JSONArray();
        for (JSONObject object : objects(className).values()) {
            if (results.length() >= limit)
                break;
            if (matches(object, constraints))
                results.put(publicCopy(object));
        }
        return new JSONObject().put("results", results);
    }

    private JSONObject create(String className, JSONObject body) throws JSONException, ParseError {
        JSONObject object = new JSONObject();
        String now = now();
        object.put("objectId", randomString(10)).put("createdAt", now).put("updatedAt", now);
        apply(className, object, body);
        objects(className).put(object.getString("objectId"), object);
        return new JSONObject().put("objectId", object.get("objectId")).put("createdAt", now);
    }

    private JSONObject update(String className, JSONObject object, JSONObject body, String session)
            throws JSONException, ParseError {
        // Only user objects are guarded, by the session's user id; ACLs are kept as plain fields
        // and never checked, unlike Parse Server.
        if (className.equals(USER_CLASS) && !object.getString("objectId").equals(sessions.get(session)))
            throw new ParseError(SESSION_MISSING, "cannot modify user " + object.getString("objectId"));
        apply(className, object, body);
        String now = now();
        object.put("updatedAt", now);
        return new JSONObject().put("updatedAt", now);
    }

    /** Sets the fields of the body on the object: plain values, or the Delete operation. */
    private void apply(String className, JSONObject object, JSONObject body) throws JSONException, ParseError {
        if (className.equals(USER_CLASS)) {
            for (String unique : new String[]{"username", "email"}) {
                JSONObject other = body.has(unique) ? first(USER_CLASS, unique, body.optString(unique)) : null;
                if (other != null && !other.getString("objectId").equals(object.optString("objectId")))
                    throw unique.equals("email")
                            ? new ParseError(EMAIL_TAKEN, "the email address " + body.optString(unique) + " has already been taken")
                            : new ParseError(USERNAME_TAKEN, "username " + body.optString(unique) + " already taken");
            }
        }
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = body.get(key);
            // Only the Delete operation is applied; other Parse operations such as Increment or
            // AddUnique are stored as the operation object itself, where Parse Server applies
            // them.
            if (value instanceof JSONObject && "Delete".equals(((JSONObject) value).optString("__op")))
                object.remove(key);
            else
                object.put(key, value);
        }
    }

    private JSONObject get(String className, String id) throws ParseError {
        JSONObject object = objects(className).get(id);
        if (object == null)
            throw new ParseError(OBJECT_NOT_FOUND, "Object not found.");
        return object;
    }

    private JSONObject userBySession(String session) throws JSONException, ParseError {
        String id = session == null ? null : sessions.get(session);
        if (id == null)
            throw new ParseError(INVALID_SESSION_TOKEN, "invalid session token");
        return publicCopy(get(USER_CLASS, id));
    }

    private JSONObject first(String className, String key, String value) {
        for (JSONObject object : objects(className).values())
            if (value.equals(object.optString(key, null)))
                return object;
        return null;
    }

    private static boolean matches(JSONObject object, JSONObject constraints) throws JSONException {
        for (Iterator<String> keys = constraints.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each constraint is compared as a plain value, so Parse query operators such as $in
            // or $exists, sent as objects, match nothing here, while Parse Server evaluates them.
            if (!constraints.get(key).equals(object.opt(key)))
                return false;
        }
        return true;
    }

    private Map<String, JSONObject> objects(String className) {
        Map<String, JSONObject> objects = classes.get(className);
        if (objects == null) {
            objects = new LinkedHashMap<>();
            classes.put(className, objects);
        }
        return objects;
    }

    private String newSession(String userId) {
        String token = "r:" + randomString(24);
        sessions.put(token, userId);
        return token;
    }

    private static JSONObject publicCopy(JSONObject object) throws JSONException {
        JSONObject copy = new JSONObject(object.toString());
        copy.remove("password");
        return copy;
    }

    private static JSONObject withSession(JSONObject user, String session) throws JSONException {
        return user.put("sessionToken", session);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++)
            builder.append(chars.charAt(random.nextInt(chars.length())));
        return builder.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static class ParseError extends Exception {
        final int code;

        ParseError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
