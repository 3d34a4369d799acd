/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). The unit's documents (table documents; the files are placeholder PDFs under
 * stubs/backend/files/docs), the statement of account computed from the unit's transactions
 * (tables soa_accounts and soa_transactions) and the property's useful contacts (table
 * phonebook). Callers: Menu_Fragment/Document_Fragement, SOA_Fragment, PhoneBook_Fragment,
 * SOA/SOAActivity.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class DocumentHandlers {

    private static final String[] DOCUMENT_GROUPS = {"general", "agm", "unit"};
    private static final String[] PARTIES = {"buyer", "financier", "solicitor"};

    private DocumentHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("DOCUMENT", true, DocumentHandlers::document);
        r.add("MY_SOA_SUMMARY", true, DocumentHandlers::mySoaSummary);
        r.add("MY_SOA", true, DocumentHandlers::mySoa);
        r.add("PHONEBOOK", true, DocumentHandlers::phonebook);
    }

    /**
     * {api_token} → Data [{property_id, property_name, property_units: [{property_unit_id,
     * unit_number, documents: [{name: "general"|"agm"|"unit", contents: [{id, user_id,
     * property_id, title, filename (URL), access_type_label, version, updated_at,
     * file_extension, file_mime_type}]}]}]}] for the user's units: general and AGM documents
     * are the property's (property_unit_id ""), unit documents the unit's own.
     */
    static Reply document(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject a : c.store.assignments(c.user())) {
            JSONObject unit = c.store.unit(a.optString("property_unit_id"));
            if (unit == null) {
                continue;
            }
            String pid = unit.optString("property_id");
            JSONObject entry = null;
            for (int i = 0; i < out.length(); i++) {
                if (pid.equals(out.optJSONObject(i).optString("property_id"))) {
                    entry = out.optJSONObject(i);
                }
            }
            if (entry == null) {
                entry = new JSONObject();
                Store.put(entry, "property_id", pid);
                Store.put(entry, "property_name", c.store.property(pid) == null ? "" : c.store.property(pid).optString("name"));
                Store.put(entry, "property_units", new JSONArray());
                out.put(entry);
            }
            JSONArray groups = new JSONArray();
            for (String group : DOCUMENT_GROUPS) {
                JSONArray contents = new JSONArray();
                for (JSONObject d : c.store.findAll("documents", "property_id", pid)) {
                    String owner = d.optString("property_unit_id");
                    if (group.equals(d.optString("category"))
                            && (owner.isEmpty() || owner.equals(unit.optString("property_unit_id")))) {
                        contents.put(Store.copy(d));
                    }
                }
                JSONObject g = new JSONObject();
                Store.put(g, "name", group);
                Store.put(g, "contents", contents);
                groups.put(g);
            }
            JSONObject u = new JSONObject();
            Store.put(u, "property_unit_id", unit.optString("property_unit_id"));
            Store.put(u, "unit_number", unit.optString("unit_number"));
            Store.put(u, "documents", groups);
            entry.optJSONArray("property_units").put(u);
        }
        return Reply.success(out);
    }

    /**
     * {api_token, property_id, property_unit_id} → Data {soa_summary: {total|buyer|financier|
     * solicitor: {progress_billing, miscellaneous, late_interest, payment_received,
     * outstanding_balance}}} ("12,345.00"), summed from the unit's transactions by the party
     * billed; the balance brought forward is the buyer's. The parties add up to the total.
     */
    static Reply mySoaSummary(Call c) {
        String unitId = ownUnit(c);
        BigDecimal[][] sums = new BigDecimal[PARTIES.length + 1][5];
        for (BigDecimal[] row : sums) {
            java.util.Arrays.fill(row, BigDecimal.ZERO);
        }
        sums[1][4] = sums[0][4] = balanceBf(c.store, unitId);
        for (JSONObject t : c.store.findAll("soa_transactions", "property_unit_id", unitId)) {
            int party = Math.max(1, 1 + java.util.Arrays.asList(PARTIES).indexOf(t.optString("party")));
            String type = t.optString("item_type").toLowerCase(Locale.ROOT);
            int column = type.contains("progress") ? 0 : type.contains("interest") ? 2 : 1;
            for (int p : new int[]{0, party}) {
                sums[p][column] = sums[p][column].add(amount(t, "debit"));
                sums[p][3] = sums[p][3].add(amount(t, "credit"));
                sums[p][4] = sums[p][4].add(amount(t, "debit")).subtract(amount(t, "credit"));
            }
        }
        JSONObject summary = new JSONObject();
        String[] names = {"total", "buyer", "financier", "solicitor"};
        String[] fields = {"progress_billing", "miscellaneous", "late_interest", "payment_received", "outstanding_balance"};
        for (int p = 0; p < names.length; p++) {
            JSONObject o = new JSONObject();
            for (int f = 0; f < fields.length; f++) {
                Store.put(o, fields[f], money(sums[p][f]));
            }
            Store.put(summary, names[p], o);
        }
        JSONObject data = new JSONObject();
        Store.put(data, "soa_summary", summary);
        return Reply.success(data);
    }

    /**
     * {api_token, property_id, property_unit_id} → Data {has_handover, soa_balancebf (only when
     * the account has one), soa_transactions: [{doc_date, due_date, doc_num, item_type, ref_no,
     * item_desc, debit, credit, running_bal}]} by document date, the running balance starting
     * from the balance brought forward.
     */
    static Reply mySoa(Call c) {
        String unitId = ownUnit(c);
        List<JSONObject> rows = c.store.findAll("soa_transactions", "property_unit_id", unitId);
        rows.sort((a, b) -> a.optString("doc_date").compareTo(b.optString("doc_date")));
        JSONObject account = c.store.find("soa_accounts", "property_unit_id", unitId);
        BigDecimal balance = balanceBf(c.store, unitId);
        JSONArray out = new JSONArray();
        for (JSONObject t : rows) {
            balance = balance.add(amount(t, "debit")).subtract(amount(t, "credit"));
            JSONObject item = new JSONObject();
            for (String f : new String[]{"doc_date", "due_date", "doc_num", "item_type", "ref_no", "item_desc"}) {
                Store.put(item, f, t.optString(f));
            }
            Store.put(item, "debit", money(amount(t, "debit")));
            Store.put(item, "credit", money(amount(t, "credit")));
            Store.put(item, "running_bal", money(balance));
            out.put(item);
        }
        JSONObject data = new JSONObject();
        Store.put(data, "has_handover", c.store.unit(unitId).optString("has_handover", "0"));
        if (account != null) {
            Store.put(data, "soa_balancebf", money(balanceBf(c.store, unitId)));
        }
        Store.put(data, "soa_transactions", out);
        return Reply.success(data);
    }

    /**
     * {api_token, property_id} → Data [{id, user_id, property_id, property_name, category_id,
     * category_name, category_description, name, picture, remark, contact: [{c_type
     * ("Tel"|"HP"|"Email"|"Address"), c_detail}]}]: the property's contacts by category, then
     * name.
     */
    static Reply phonebook(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject p : contacts(c)) {
            out.put(p);
        }
        return Reply.success(out);
    }

    private static List<JSONObject> contacts(Call c) {
        String pid = c.str("property_id").trim();
        if (!c.store.propertyIds(c.user()).contains(pid)) {
            throw new Reply.Failure("Property not found.");
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : c.store.findAll("phonebook", "property_id", pid)) {
            JSONObject item = Store.copy(p);
            Store.put(item, "property_name", c.store.property(pid).optString("name"));
            list.add(item);
        }
        list.sort((a, b) -> {
            int byCategory = a.optString("category_id").compareTo(b.optString("category_id"));
            return byCategory != 0 ? byCategory : a.optString("name").compareTo(b.optString("name"));
        });
        return list;
    }

    /** property_unit_id of the request when it is one of the user's units in property_id. */
    private static String ownUnit(Call c) {
        String unitId = c.str("property_unit_id").trim();
        JSONObject unit = c.store.unit(unitId);
        if (c.store.assignment(c.user(), unitId) == null || unit == null
                || !unit.optString("property_id").equals(c.str("property_id").trim())) {
            throw new Reply.Failure("Unit not found.");
        }
        return unitId;
    }

    private static BigDecimal balanceBf(Store s, String unitId) {
        JSONObject account = s.find("soa_accounts", "property_unit_id", unitId);
        return account == null ? BigDecimal.ZERO : new BigDecimal(account.optString("balance_bf", "0"));
    }

    private static BigDecimal amount(JSONObject t, String field) {
        String v = t.optString(field, "").replace(",", "").trim();
        return v.isEmpty() ? BigDecimal.ZERO : new BigDecimal(v);
    }

    private static String money(BigDecimal v) {
        return String.format(Locale.ROOT, "%,.2f", v);
    }
}
