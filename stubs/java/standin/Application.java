/*
 * Stand-in for the app's back-end server (used by the tests and the start command; not the real
 * server). Application: one engineering application (work order) held in memory.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Application {

    /**
     * Every stored field, by the JSON name the app reads (see the app's EngineeringApplicationTO).
     * Dates: sDate, dealDate, compDate, acceptDate, cxl... "yyyyMMdd HH:mm"; prDate, applyDate
     * "yyyyMMdd". Names (statusName, trnsDeptName, ...) are not stored: toJson looks them up.
     */
    public static final String[] FIELDS = {
            "compCode", "engNo", "status", "sDate", "eDate", "roomNo", "trnsDept", "userId",
            "userDept", "applicant", "content", "eType", "dealDate", "compDate", "lastCompDate",
            "workHour", "workMin", "approve", "approveId", "acceptDate", "acceptId", "acceptMk",
            "adjustDate", "adjustId", "analyze", "attachefile", "mailMk", "print", "cxlId",
            "cxlReason", "pendId", "pendReason", "rebReason", "prNo", "prDate", "prSeq", "prStatus",
            "prRemark", "applyNo", "applyDate", "applyStatus", "applyRemark", "photoApplyUpload"
    };

    /** The fields above; every one is present (empty string when unset). */
    public final Map<String, String> f = new LinkedHashMap<String, String>();
    /** Engineers assigned: compCode, engNo, engineer. */
    public final List<Map<String, String>> engineers = new ArrayList<Map<String, String>>();
    /** Materials used: compCode, engNo, cardId, trnsNo, trnsDept, trnsDate, code, qty (Double), closed. */
    public final List<Map<String, Object>> materials = new ArrayList<Map<String, Object>>();
    /** Photos: refKey, serverFilename, clientFilename, plus the uploaded bytes under "bytes" (byte[]). */
    public final List<Map<String, Object>> photos = new ArrayList<Map<String, Object>>();

    public Application() {
        for (String name : FIELDS) {
            f.put(name, "");
        }
    }

    public String get(String name) {
        String value = f.get(name);
        return value == null ? "" : value;
    }

    public void set(String name, String value) {
        f.put(name, value == null ? "" : value);
    }

    /**
     * The application as the app reads it: every field, the looked-up names, and (withLists) the
     * engineer, material and photo lists.
     */
    public Map<String, Object> toJson(Data data, boolean withLists) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.putAll(f);
        String compCode = get("compCode");
        json.put("statusName", codeName(data, "ESTUS", get("status")));
        json.put("eTypeName", codeName(data, "STYPE", get("eType")));
        json.put("prStatusName", codeName(data, "ASTUS", get("prStatus")));
        json.put("applyStatusName", codeName(data, "ASTUS", get("applyStatus")));
        Map<String, String> dept = data.row("department", "compCode", compCode, "trnsDept", get("trnsDept"));
        json.put("trnsDeptName", dept == null ? "" : dept.get("trnsDeptName"));
        if (withLists) {
            List<Object> engineerList = new ArrayList<Object>();
            for (Map<String, String> e : engineers) {
                Map<String, Object> row = new LinkedHashMap<String, Object>(e);
                Map<String, String> eng = data.row("engineer", "compCode", compCode, "engineer", e.get("engineer"));
                row.put("engineerName", eng == null ? "" : eng.get("engineerName"));
                engineerList.add(row);
            }
            json.put("engineerList", engineerList);

            List<Object> materialList = new ArrayList<Object>();
            for (Map<String, Object> m : materials) {
                Map<String, Object> row = new LinkedHashMap<String, Object>(m);
                Map<String, String> card = data.row("card", "compCode", compCode, "cardId", String.valueOf(m.get("cardId")));
                row.put("cardName", card == null ? "" : card.get("cardName"));
                Map<String, String> store = data.row("store", "compCode", compCode, "code", String.valueOf(m.get("code")));
                row.put("codeName", store == null ? "" : store.get("codeName"));
                materialList.add(row);
            }
            json.put("materialList", materialList);

            List<Object> photoList = new ArrayList<Object>();
            for (Map<String, Object> p : photos) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("refKey", p.get("refKey"));
                row.put("serverFilename", p.get("serverFilename"));
                row.put("clientFilename", p.get("clientFilename"));
                photoList.add(row);
            }
            json.put("photoApplyUploadList", photoList);
        }
        return json;
    }

    /** The codeName of a [code] row, or "" when the code is empty or unknown. */
    public static String codeName(Data data, String type, String code) {
        if (code == null || code.isEmpty()) {
            return "";
        }
        Map<String, String> row = data.row("code", "type", type, "code", code);
        return row == null ? "" : row.get("codeName");
    }
}
