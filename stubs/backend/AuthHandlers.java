/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). Accounts and sessions: log in (by e-mail or ID number), log out, password
 * recovery request, self-registration. Callers: LoginActivity, Content/Register_Activity.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Registers four handlers (login, logout, password recovery, self-registration) that answer from
 * the shared store; only logout needs a live session token. Login checks the password against the
 * stored user, refuses disabled accounts, saves the push token and login time, issues a token and
 * merges profile(user) into the reply. Recovery and registration both check the e-mail against
 * EMAIL before touching the store; they then insert a row into password_resets or users.
 */
final class AuthHandlers {

    static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    private AuthHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("MASTER_LOGIN", false, AuthHandlers::masterLogin);
        r.add("LOGOUT", true, AuthHandlers::logout);
        r.add("LOGIN_RECOVER", false, AuthHandlers::loginRecover);
        r.add("REGISTER", false, AuthHandlers::registerUser);
    }

    /**
     * {email (e-mail or ID number), password, push_token} → Data {api_token, api_type, id, name,
     * full_name, email, photo, role, id_no_type, id_no_value, contact_no, usergroups}.
     * Wrong login or password → failed, error_code "401" (the ID-login screen then offers
     * customer service).
     */
    static Reply masterLogin(Call c) {
        String login = c.required("email", "The email field is required.");
        String password = c.str("password");
        if (password.isEmpty()) {
            throw new Reply.Failure("The password field is required.");
        }
        JSONObject user = c.store.findUserByLogin(login);
        if (user == null || !password.equals(user.optString("password"))) {
            return Reply.failed("These credentials do not match our records.").errorCode("401");
        }
        if ("disabled".equalsIgnoreCase(user.optString("status"))) {
            return Reply.failed("Your account has been disabled. Please contact the management office.");
        }
        String pushToken = c.str("push_token").trim();
        if (!pushToken.isEmpty()) {
            Store.put(user, "push_token", pushToken);
        }
        Store.put(user, "last_login_at", Store.now());
        String token = c.store.issueToken(user.optString("id"));

        JSONObject data = new JSONObject();
        Store.put(data, "api_token", token);
        Store.put(data, "api_type", user.optString("api_type", "user_api"));
        JSONObject profile = profile(user);
        for (java.util.Iterator<String> it = profile.keys(); it.hasNext(); ) {
            String k = it.next();
            Store.put(data, k, profile.opt(k));
        }
        return Reply.success(data);
    }

    /** The account fields the app reads from the login reply (pref MASTER_LOGIN Data). */
    static JSONObject profile(JSONObject user) {
        JSONObject p = new JSONObject();
        Store.put(p, "id", user.optString("id"));
        Store.put(p, "name", user.optString("name"));
        Store.put(p, "full_name", user.optString("full_name", user.optString("name")));
        Store.put(p, "email", user.optString("email"));
        Store.put(p, "photo", user.optString("photo"));
        Store.put(p, "role", user.optString("role"));
        Store.put(p, "id_no_type", user.optString("id_no_type"));
        Store.put(p, "id_no_value", user.optString("id_no_value"));
        Store.put(p, "contact_no", user.optString("contact_no"));
        JSONArray groups = user.optJSONArray("usergroups");
        Store.put(p, "usergroups", groups == null ? new JSONArray() : Store.copy(groups));
        return p;
    }

    /** {api_token} → ends that session. */
    static Reply logout(Call c) {
        c.store.dropToken(c.token());
        return Reply.success(new JSONArray()).message("Logged out.");
    }

    /** {email} → records a password-reset request for that account. */
    static Reply loginRecover(Call c) {
        String email = c.required("email", "The email field is required.");
        if (!EMAIL.matcher(email).matches()) {
            throw new Reply.Failure("The email must be a valid email address.");
        }
        JSONObject user = c.store.findUserByEmail(email);
        if (user == null) {
            return Reply.failed("We can't find a user with that email address.");
        }
        JSONObject req = new JSONObject();
        Store.put(req, "id", c.store.nextId("password_resets", "id"));
        Store.put(req, "user_id", user.optString("id"));
        Store.put(req, "email", user.optString("email"));
        Store.put(req, "requested_at", Store.now());
        c.store.insert("password_resets", req);
        return Reply.success(new JSONObject()).message("We have e-mailed your password reset link!");
    }

    /**
     * {name, email, password, password_confirmation} → a new resident account (no units yet)
     * that can log in with that e-mail and password at once.
     */
    static Reply registerUser(Call c) {
        String name = c.required("name", "The name field is required.");
        String email = c.required("email", "The email field is required.");
        if (!EMAIL.matcher(email).matches()) {
            throw new Reply.Failure("The email must be a valid email address.");
        }
        if (c.store.findUserByEmail(email) != null) {
            throw new Reply.Failure("The email has already been taken.");
        }
        String password = c.str("password");
        if (password.isEmpty()) {
            throw new Reply.Failure("The password field is required.");
        }
        if (password.length() < 6) {
            throw new Reply.Failure("The password must be at least 6 characters.");
        }
        if (!password.equals(c.str("password_confirmation"))) {
            throw new Reply.Failure("The password confirmation does not match.");
        }
        JSONObject user = new JSONObject();
        Store.put(user, "id", c.store.nextId("users", "id"));
        Store.put(user, "name", name);
        Store.put(user, "full_name", name);
        Store.put(user, "email", email);
        Store.put(user, "password", password);
        Store.put(user, "id_no_type", "");
        Store.put(user, "id_no_value", "");
        Store.put(user, "contact_no", "");
        Store.put(user, "photo", "");
        Store.put(user, "role", "user");
        Store.put(user, "api_type", "user_api");
        Store.put(user, "status", "active");
        Store.put(user, "usergroups", new JSONArray());
        Store.put(user, "units", new JSONArray());
        Store.put(user, "created_at", Store.now());
        c.store.insert("users", user);

        JSONObject data = new JSONObject();
        Store.put(data, "id", user.optString("id"));
        Store.put(data, "name", name);
        Store.put(data, "email", email);
        return Reply.success(data).message("Account registered successfully.");
    }
}
