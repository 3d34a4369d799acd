/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). The developer's own programmes: SkyRewards (loyalty rebate, buy-get-buy
 * referral projects, the buyer's family members and referrals), SkyChat contacts and the
 * SkyProperties project list. Seed: object skyrewards (configs, rebate tables, projects,
 * relationships), tables skyrewards_accounts (per user: purchase totals), skyrewards_family_members,
 * skyrewards_referrals, skychat_contacts, skyproperties.
 * Callers: SkyRewards/SkyRewardsActivity, SkyRewards/Fragment_SubmittedReferralsList,
 * SkyRewards/ReferralFragment, SkyChat/SkyChat_Activity, SkyProperties/SkyPropertiesActivity.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

final class SkyHandlers {

    private SkyHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("SKYREWARDS", true, SkyHandlers::skyrewards);
        r.add("SKYCHAT", true, SkyHandlers::skychat);
        r.add("SKYPROPERTIES", true, SkyHandlers::skyproperties);
        r.addPath("skyrewards_family_members", true, SkyHandlers::familyMembers);
        r.addPath("skyrewards_submit_family_members", true, SkyHandlers::submitFamilyMember);
        r.addPath("skyrewards_submitted_referral", true, SkyHandlers::submittedReferrals);
        r.addPath("skyrewards_submit_referral", true, SkyHandlers::submitReferral);
    }

    /** A SkyRewards member is known by the ID number of the profile; without one: error 900. */
    private static Reply noId(Call c) {
        if (c.user().optString("id_no_value").trim().isEmpty()) {
            return Reply.failed("No ID registered in profile.").errorCode("900");
        }
        return null;
    }

    /**
     * {api_token} → Data {configs {short_intro, bgb_short_intro, loyalty_rebate_short_intro, faq,
     * terms_conditions: {label, value, uri}}, loyalty_rebate {normal, affordable: [{description,
     * rpr_entitlement}]}, bgb_properties [{id, name, bgb_display_image, bgb_html, bgb_reward,
     * bgb_starting_price, bgb_build_up_area}], total_accumulated_purchase, next_purchase_rebate,
     * next_purchase_rebate_affordable, affordable_max_rebate} (the user's own account figures).
     */
    static Reply skyrewards(Call c) {
        Reply denied = noId(c);
        if (denied != null) {
            return denied;
        }
        JSONObject programme = c.store.object("skyrewards");
        JSONObject data = new JSONObject();
        for (String key : new String[]{"configs", "loyalty_rebate", "bgb_properties"}) {
            Object value = programme.opt(key);
            Store.put(data, key, value instanceof JSONArray ? Store.copy((JSONArray) value)
                    : value instanceof JSONObject ? Store.copy((JSONObject) value) : new JSONObject());
        }
        JSONObject account = c.store.find("skyrewards_accounts", "user_id", c.user().optString("id"));
        for (String key : new String[]{"total_accumulated_purchase", "next_purchase_rebate",
                "next_purchase_rebate_affordable", "affordable_max_rebate"}) {
            Store.put(data, key, account == null ? "RM 0.00" : account.optString(key, "RM 0.00"));
        }
        return Reply.success(data);
    }

    /** {api_token} → Data {family_members [the user's, newest first], relationship [{name}]}. */
    static Reply familyMembers(Call c) {
        Reply denied = noId(c);
        if (denied != null) {
            return denied;
        }
        List<JSONObject> members = c.store.findAll("skyrewards_family_members", "user_id", c.user().optString("id"));
        JSONArray list = new JSONArray();
        for (int i = members.size() - 1; i >= 0; i--) {
            list.put(Store.copy(members.get(i)));
        }
        JSONObject data = new JSONObject();
        Store.put(data, "family_members", list);
        JSONArray relationship = c.store.object("skyrewards").optJSONArray("relationship");
        Store.put(data, "relationship", relationship == null ? new JSONArray() : Store.copy(relationship));
        return Reply.success(data);
    }

    /**
     * {name, id_no, contact, email, relationship} + file part "document" (photo or PDF) → a new
     * family member, "Unverified" until the management checks the document. Data [member].
     */
    static Reply submitFamilyMember(Call c) {
        Reply denied = noId(c);
        if (denied != null) {
            return denied;
        }
        String name = c.required("name", "The name field is required.");
        String idNo = c.required("id_no", "The id no field is required.");
        String contact = c.required("contact", "The contact field is required.");
        String email = c.required("email", "The email field is required.");
        if (!AuthHandlers.EMAIL.matcher(email).matches()) {
            return Reply.failed("The email must be a valid email address.");
        }
        String relationship = c.required("relationship", "The relationship field is required.");
        Multipart.Part document = c.file("document");
        if (document == null || document.bytes.length == 0) {
            return Reply.failed("The document field is required.");
        }
        JSONObject member = new JSONObject();
        Store.put(member, "id", c.store.nextId("skyrewards_family_members", "id"));
        Store.put(member, "user_id", c.user().optString("id"));
        Store.put(member, "name", name);
        Store.put(member, "id_no", idNo);
        Store.put(member, "contact", contact);
        Store.put(member, "email", email);
        Store.put(member, "relationship", relationship);
        Store.put(member, "document", c.store.saveUpload(document).optString("url"));
        Store.put(member, "status", "Unverified");
        Store.put(member, "created_at", Store.now());
        Store.put(member, "updated_at", Store.now());
        c.store.insert("skyrewards_family_members", member);
        return Reply.success(new JSONArray().put(Store.copy(member)));
    }

    /** {api_token} → Data {referrals [the user's referrals, newest first]}. */
    static Reply submittedReferrals(Call c) {
        List<JSONObject> referrals = c.store.findAll("skyrewards_referrals", "user_id", c.user().optString("id"));
        JSONArray list = new JSONArray();
        for (int i = referrals.size() - 1; i >= 0; i--) {
            list.put(Store.copy(referrals.get(i)));
        }
        JSONObject data = new JSONObject();
        Store.put(data, "referrals", list);
        return Reply.success(data);
    }

    /**
     * {property_id (a buy-get-buy project), name, contact} → a new referral of that project,
     * "Pending" until the sales office follows it up. Data {referral}.
     */
    static Reply submitReferral(Call c) {
        Reply denied = noId(c);
        if (denied != null) {
            return denied;
        }
        String projectId = c.required("property_id", "The property id field is required.");
        JSONObject project = null;
        JSONArray projects = c.store.object("skyrewards").optJSONArray("bgb_properties");
        for (int i = 0; projects != null && i < projects.length(); i++) {
            if (projectId.equals(projects.optJSONObject(i).optString("id"))) {
                project = projects.optJSONObject(i);
            }
        }
        if (project == null) {
            return Reply.failed("The selected project is invalid.");
        }
        String name = c.required("name", "The name field is required.");
        String contact = c.required("contact", "The contact field is required.");
        JSONObject referral = new JSONObject();
        Store.put(referral, "id", c.store.nextId("skyrewards_referrals", "id"));
        Store.put(referral, "property_id", projectId);
        Store.put(referral, "property_name", project.optString("name"));
        Store.put(referral, "user_id", c.user().optString("id"));
        Store.put(referral, "name", name);
        Store.put(referral, "contact", contact);
        JSONObject signature = new JSONObject();
        Store.put(signature, "img", "");
        Store.put(referral, "signature", signature);
        Store.put(referral, "status", "Pending");
        Store.put(referral, "status_color_code", "#FE8001");
        Store.put(referral, "created_at", Store.now());
        Store.put(referral, "updated_at", Store.now());
        Store.put(referral, "deleted_at", "");
        Store.put(referral, "updated_by", "");
        c.store.insert("skyrewards_referrals", referral);
        JSONObject data = new JSONObject();
        Store.put(data, "referral", Store.copy(referral));
        return Reply.success(data).message("Thank you for your referral.");
    }

    /** {api_token} → Data [{name, contact}]: the SkyChat hotlines. */
    static Reply skychat(Call c) {
        return Reply.success(Store.copy(c.store.table("skychat_contacts")));
    }

    /** {api_token} → Data [{name, status (Upcoming|On-going|Completed), image, description, url}]. */
    static Reply skyproperties(Call c) {
        return Reply.success(Store.copy(c.store.table("skyproperties")));
    }
}
