/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). The logged-in user's own profile: read it, change the name, full name, e-mail,
 * ID and photo, and change the password (after which only the new one logs in).
 * Callers: User/UserDetail_Activity, User/PasswordActivity.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileHandlers {

    private ProfileHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("GET_PROFILE", true, ProfileHandlers::getProfile);
        r.add("PROFILE_UPDATE", true, ProfileHandlers::profileUpdate);
    }

    /** {api_token} → Data {api_token, name, full_name, email, photo, id_no_type, id_no_value, ...}. */
    static Reply getProfile(Call c) {
        return Reply.success(profile(c));
    }

    /**
     * {name, email, and either full_name, id_no_type, id_no_value (+ image part "images") or
     * current_password, password, password_confirmation} → the account updated; Data as
     * GET_PROFILE. A password change needs the current password and keeps the session.
     */
    static Reply profileUpdate(Call c) {
        JSONObject user = c.user();
        String name = c.required("name", "The name field is required.");
        String email = c.required("email", "The email field is required.");
        if (!AuthHandlers.EMAIL.matcher(email).matches()) {
            return Reply.failed("The email must be a valid email address.");
        }
        JSONObject other = c.store.findUserByEmail(email);
        if (other != null && other != user) {
            return Reply.failed("The email has already been taken.");
        }
        boolean passwordChange = c.data.has("password") || c.data.has("current_password");
        String password = c.str("password");
        if (passwordChange) {
            if (!c.str("current_password").equals(user.optString("password"))) {
                return Reply.failed("The current password is incorrect.");
            }
            if (password.length() < 6) {
                return Reply.failed("The password must be at least 6 characters.");
            }
            if (!password.equals(c.str("password_confirmation"))) {
                return Reply.failed("The password confirmation does not match.");
            }
        }
        Store.put(user, "name", name);
        Store.put(user, "email", email);
        if (passwordChange) {
            Store.put(user, "password", password);
        }
        if (c.data.has("full_name")) {
            Store.put(user, "full_name", c.str("full_name").trim().isEmpty() ? name : c.str("full_name").trim());
        }
        if (c.data.has("id_no_type")) {
            Store.put(user, "id_no_type", idType(c.store, c.str("id_no_type").trim()));
        }
        if (c.data.has("id_no_value")) {
            Store.put(user, "id_no_value", c.str("id_no_value").trim());
        }
        Multipart.Part image = c.file("images");
        if (image != null && image.bytes.length > 0) {
            Store.put(user, "photo", c.store.saveUpload(image).optString("url"));
        }
        return Reply.success(profile(c)).message(passwordChange ? "Password changed." : "Profile updated.");
    }

    private static JSONObject profile(Call c) {
        JSONObject p = AuthHandlers.profile(c.user());
        Store.put(p, "api_token", c.token());
        return p;
    }

    /** The lookup value of an ID type given by value or by label (the profile screen shows labels). */
    private static String idType(Store s, String given) {
        JSONArray types = s.object("lookup").optJSONArray("id_no_types");
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject t = types.optJSONObject(i);
            if (t != null && (given.equalsIgnoreCase(t.optString("value")) || given.equalsIgnoreCase(t.optString("label")))) {
                return t.optString("value");
            }
        }
        return given;
    }
}
