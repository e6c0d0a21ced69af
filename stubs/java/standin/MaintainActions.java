/*
 * Stand-in for the app's back-end server (used by the tests and the start command; not the real
 * server). MaintainActions: the HEMMD010 maintain screen and its tabs: engineering type, engineers
 * assigned, cards, the engineering store, materials used, and complete, pend, recommend and create
 * PR (reject is ApplicationActions'). The store quantities start from [store] and change as
 * materials are used and deleted.
 */
package standin;

import standin.StandInServer.Answer;
import standin.StandInServer.Call;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MaintainActions implements StandInServer.Actions {

    private final StandInServer mServer;
    private final Data mData;
    /** Current store quantity by compCode + "/" + code. */
    private final Map<String, Double> mStock = new HashMap<String, Double>();

    public MaintainActions(StandInServer server) {
        mServer = server;
        mData = server.data();
        for (Map<String, String> row : mData.table("store")) {
            mStock.put(row.get("compCode") + "/" + row.get("code"), Double.valueOf(row.get("currentQty")));
        }
        String[] names = {
                "HEMMD010_SetEngineeringType", "HEMMD010_GetEngineerList", "HEMMD010_AddEngineer",
                "HEMMD010_DeleteEngineer", "HEMMD010_GetCardId", "HEMMD010_GetEngStore",
                "HEMMD010_UseMaterial", "HEMMD010_DeleteMaterial",
                "HEMMD010_CompleteEngineeringApplication", "HEMMD010_PendEngineeringApplication",
                "HEMMD010_RecommendEngineeringApplication", "HEMMD010_CreatePrEngineeringApplication"
        };
        for (String name : names) {
            server.register(name, this, true);
        }
    }

    @Override
    public Answer run(String name, Call call) {
        String compCode = call.compCode();
        if ("HEMMD010_GetEngineerList".equals(name)) {
            return Answer.json(Answer.rows(Data.pick(mData.rows("engineer", "compCode", compCode), "engineer", "engineerName")));
        } else if ("HEMMD010_GetCardId".equals(name)) {
            return Answer.json(Answer.rows(Data.pick(mData.rows("card", "compCode", compCode), "cardId", "cardName")));
        } else if ("HEMMD010_GetEngStore".equals(name)) {
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, String> item : mData.rows("store", "compCode", compCode)) {
                double current = mStock.get(compCode + "/" + item.get("code"));
                double safe = Double.parseDouble(item.get("safeQty"));
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("code", item.get("code"));
                row.put("codeName", item.get("codeName"));
                row.put("currentQty", current);
                row.put("safeQty", safe);
                row.put("warning", current < safe ? "Y" : "N");
                rows.add(row);
            }
            return Answer.json(Answer.rows(rows));
        }

        // The rest act on one application, for the engineering department only.
        String engNo = StandInServer.decodeAgain(call.param("engNo"));
        Application app = mServer.application(compCode, engNo);
        if (app == null) {
            return Answer.json(Answer.fail("Application " + engNo + " does not exist in " + compCode + "."));
        }
        Session session = call.session;
        if (!session.flag("isEngDept")) {
            return Answer.json(Answer.fail("Only the engineering department maintains applications."));
        }
        String status = app.get("status");
        boolean inProcess = ApplicationActions.PROCESSING.equals(status) || ApplicationActions.RETURN.equals(status)
                || ApplicationActions.CREATE_PR.equals(status) || ApplicationActions.RECOMMENDATION.equals(status);
        boolean closedForMgr = ApplicationActions.CLOSED.equals(status) && session.flag("isEngMgr");
        String refusal = "Application " + engNo + " is " + Application.codeName(mData, "ESTUS", status);

        if ("HEMMD010_SetEngineeringType".equals(name) || "HEMMD010_AddEngineer".equals(name)
                || "HEMMD010_DeleteEngineer".equals(name)) {
            // as the list offers Maintain: in process, completed, or closed for the manager
            if (!inProcess && !ApplicationActions.COMPLETED.equals(status) && !closedForMgr) {
                return Answer.json(Answer.fail(refusal + ": its engineers and type cannot be changed."));
            }
            if ("HEMMD010_SetEngineeringType".equals(name)) {
                String eType = call.param("eType");
                if (Application.codeName(mData, "STYPE", eType).isEmpty()) {
                    return Answer.json(Answer.fail("Please choose an engineering type."));
                }
                app.set("eType", eType);
                return Answer.json(Answer.ok());
            }
            return engineers(call, app, "HEMMD010_AddEngineer".equals(name));
        } else if ("HEMMD010_UseMaterial".equals(name) || "HEMMD010_DeleteMaterial".equals(name)) {
            // as the material tab offers add and remove
            if (!inProcess && !closedForMgr) {
                return Answer.json(Answer.fail(refusal + ": its materials cannot be changed."));
            }
            return "HEMMD010_UseMaterial".equals(name) ? useMaterial(call, app) : deleteMaterial(call, app);
        }

        // Complete, pend, recommend, create PR: as the process tab offers them
        if (!inProcess) {
            return Answer.json(Answer.fail(refusal + " and cannot be processed."));
        }
        if ("HEMMD010_CompleteEngineeringApplication".equals(name)) {
            Long hour = wholeNumber(call.param("workHour"));
            Long min = wholeNumber(call.param("workMin"));
            if (hour == null || min == null || min > 59) {
                return Answer.json(Answer.fail("The work time must be whole hours and 0 to 59 minutes."));
            }
            if (hour == 0 && min == 0) {
                return Answer.json(Answer.fail("Please enter the work time."));
            }
            app.set("status", ApplicationActions.COMPLETED);
            app.set("workHour", String.valueOf(hour));
            app.set("workMin", String.valueOf(min));
            app.set("compDate", StandInServer.now(ApplicationActions.DATETIME_MIN_JSON));
            return Answer.json(Answer.ok());
        } else if ("HEMMD010_PendEngineeringApplication".equals(name)) {
            String reason = call.param("pendReason").trim();
            if (reason.isEmpty()) {
                return Answer.json(Answer.fail("Please give the reason for pending."));
            }
            app.set("pendReason", reason);
            app.set("pendId", session.loginId());
            return Answer.json(Answer.ok());
        } else if ("HEMMD010_RecommendEngineeringApplication".equals(name)) {
            String fault = facts(call, "applyNo", "applyDate", "applyStatus");
            if (fault != null) {
                return Answer.json(Answer.fail(fault));
            }
            for (String field : new String[] {"applyNo", "applyDate", "applyStatus", "applyRemark"}) {
                app.set(field, call.param(field).trim());
            }
            app.set("status", ApplicationActions.RECOMMENDATION);
            return Answer.json(Answer.ok());
        } else {
            // HEMMD010_CreatePrEngineeringApplication
            String fault = facts(call, "prNo", "prDate", "prStatus");
            if (fault != null) {
                return Answer.json(Answer.fail(fault));
            }
            for (String field : new String[] {"prNo", "prDate", "prStatus", "prRemark"}) {
                app.set(field, call.param(field).trim());
            }
            app.set("status", ApplicationActions.CREATE_PR);
            return Answer.json(Answer.ok());
        }
    }

    /** Params engineerList [{engineer}]: every one known, and assigned (delete) or not yet (add). */
    private Answer engineers(Call call, Application app, boolean add) {
        List<String> given = new ArrayList<String>();
        JSONArray list = call.params.optJSONArray("engineerList");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && !o.isNull("engineer")) {
                given.add(o.optString("engineer"));
            }
        }
        if (given.isEmpty()) {
            return Answer.json(Answer.fail("No engineer given."));
        }
        String compCode = app.get("compCode");
        for (String engineer : given) {
            if (mData.row("engineer", "compCode", compCode, "engineer", engineer) == null) {
                return Answer.json(Answer.fail("Engineer " + engineer + " does not exist in " + compCode + "."));
            }
            if (add == (assigned(app, engineer) != null)) {
                return Answer.json(Answer.fail("Engineer " + engineer + (add ? " is already" : " is not")
                        + " assigned to " + app.get("engNo") + "."));
            }
        }
        for (String engineer : given) {
            if (add) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                row.put("compCode", compCode);
                row.put("engNo", app.get("engNo"));
                row.put("engineer", engineer);
                app.engineers.add(row);
            } else {
                app.engineers.remove(assigned(app, engineer));
            }
        }
        return Answer.json(Answer.ok());
    }

    private static Map<String, String> assigned(Application app, String engineer) {
        for (Map<String, String> row : app.engineers) {
            if (row.get("engineer").equals(engineer)) {
                return row;
            }
        }
        return null;
    }

    /** Params trnsDept, cardId, code, qty: books qty of the material from the store. */
    private Answer useMaterial(Call call, Application app) {
        String compCode = app.get("compCode");
        String trnsDept = call.param("trnsDept");
        String cardId = call.param("cardId");
        String code = call.param("code").trim();
        if (mData.row("department", "compCode", compCode, "trnsDept", trnsDept) == null) {
            return Answer.json(Answer.fail("Department " + trnsDept + " does not exist."));
        }
        if (mData.row("card", "compCode", compCode, "cardId", cardId) == null) {
            return Answer.json(Answer.fail("Please choose a card."));
        }
        if (code.isEmpty()) {
            return Answer.json(Answer.fail("Please choose a material."));
        }
        Double stock = mStock.get(compCode + "/" + code);
        if (stock == null) {
            return Answer.json(Answer.fail("Material " + code + " is not in the store."));
        }
        double qty;
        try {
            qty = Double.parseDouble(call.param("qty").trim());
        } catch (NumberFormatException e) {
            return Answer.json(Answer.fail("Please enter the quantity as a number."));
        }
        if (!(qty > 0) || Double.isInfinite(qty)) {
            return Answer.json(Answer.fail("The quantity must be more than 0."));
        }
        if (qty > stock) {
            return Answer.json(Answer.fail("Only " + new DecimalFormat("0.##").format(stock) + " of " + code
                    + " in the store."));
        }
        String prefix = "TR" + StandInServer.now("yyyyMM");
        int seq = 1;
        for (Application other : mServer.applications().values()) {
            for (Map<String, Object> m : other.materials) {
                String trnsNo = String.valueOf(m.get("trnsNo"));
                if (trnsNo.startsWith(prefix)) {
                    seq = Math.max(seq, Integer.parseInt(trnsNo.substring(prefix.length())) + 1);
                }
            }
        }
        Map<String, Object> material = new LinkedHashMap<String, Object>();
        material.put("compCode", compCode);
        material.put("engNo", app.get("engNo"));
        material.put("cardId", cardId);
        material.put("trnsNo", prefix + String.format("%04d", seq));
        material.put("trnsDept", trnsDept);
        material.put("trnsDate", StandInServer.now(ApplicationActions.DATE_JSON));
        material.put("code", code);
        material.put("qty", qty);
        material.put("closed", "N");
        app.materials.add(material);
        mStock.put(compCode + "/" + code, stock - qty);
        return Answer.json(Answer.ok());
    }

    /** Params materialList [{cardId, trnsNo, trnsDept, trnsDate, code}]: open bookings go back to the store. */
    private Answer deleteMaterial(Call call, Application app) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        JSONArray list = call.params.optJSONArray("materialList");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject given = list.optJSONObject(i);
            if (given != null) {
                Map<String, Object> material = null;
                for (Map<String, Object> m : app.materials) {
                    boolean same = true;
                    for (String key : new String[] {"cardId", "trnsNo", "trnsDept", "trnsDate", "code"}) {
                        same &= String.valueOf(m.get(key)).equals(String.valueOf(given.opt(key)));
                    }
                    if (same) {
                        material = m;
                    }
                }
                if (material == null) {
                    return Answer.json(Answer.fail("Material booking " + given.opt("trnsNo") + " is not on "
                            + app.get("engNo") + "."));
                }
                if ("Y".equals(material.get("closed"))) {
                    return Answer.json(Answer.fail("Material booking " + given.opt("trnsNo") + " is closed."));
                }
                found.add(material);
            }
        }
        if (found.isEmpty()) {
            return Answer.json(Answer.fail("No material given."));
        }
        for (Map<String, Object> material : found) {
            app.materials.remove(material);
            String key = app.get("compCode") + "/" + material.get("code");
            if (mStock.containsKey(key)) {
                mStock.put(key, mStock.get(key) + (Double) material.get("qty"));
            }
        }
        return Answer.json(Answer.ok());
    }

    /** Why these PR / purchase application facts are refused (number needed, date, ASTUS status), or null. */
    private String facts(Call call, String noField, String dateField, String statusField) {
        if (call.param(noField).trim().isEmpty()) {
            return "Please enter the number (" + noField + ").";
        }
        String date = call.param(dateField);
        if (!date.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat(ApplicationActions.DATE_JSON);
            format.setLenient(false);
            try {
                format.parse(date);
            } catch (ParseException e) {
                return "Date " + date + " is not a yyyyMMdd date.";
            }
            if (date.length() != 8) {
                return "Date " + date + " is not a yyyyMMdd date.";
            }
        }
        String status = call.param(statusField);
        if (!status.isEmpty() && Application.codeName(mData, "ASTUS", status).isEmpty()) {
            return "Status " + status + " is not a purchase status.";
        }
        return null;
    }

    /** "" as 0, a whole number >= 0, or null. */
    private static Long wholeNumber(String text) {
        String t = text.trim();
        if (t.isEmpty()) {
            return 0L;
        }
        if (!t.matches("[0-9]{1,4}")) {
            return null;
        }
        return Long.valueOf(t);
    }
}
