/*
 * Stand-in for the app's back-end server (used by the tests and the start command; not the real
 * server). ApplicationActions: the HEMMD010 list and apply screens: list and its filters, codes,
 * rooms, user info, content templates, create, read one, approve, reject, accept, return.
 */
package standin;

import standin.StandInServer.Answer;
import standin.StandInServer.Call;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class ApplicationActions implements StandInServer.Actions {

    /** Status codes, as the app's Configuration has them. */
    public static final String APPROVING = "2";
    public static final String PROCESSING = "3";
    public static final String CANCEL = "4";
    public static final String CLOSED = "5";
    public static final String COMPLETED = "6";
    public static final String RETURN = "7";
    public static final String CREATE_PR = "8";
    public static final String RECOMMENDATION = "9";

    /** Date formats the app's Util reads (Configuration.*_FORMAT_JSON). */
    public static final String DATE_JSON = "yyyyMMdd";
    public static final String DATETIME_MIN_JSON = "yyyyMMdd HH:mm";

    private final StandInServer mServer;
    private final Data mData;

    public ApplicationActions(StandInServer server) {
        mServer = server;
        mData = server.data();
        String[] names = {
                "HEMMD010_GetEngineeringApplicationList", "HEMMD010_GetApplyDate",
                "HEMMD010_GetTrnsDept", "HEMMD010_GetCode", "HEMMD010_GetRoomNo",
                "HEMMD010_GetUserInfo", "HEMMD010_GetApplyContent",
                "HEMMD010_CreateEngineeringApplication", "HEMMD010_GetEngineeringApplicationByEngNo",
                "HEMMD010_ApproveEngineeringApplication", "HEMMD010_RejectEngineeringApplication",
                "HEMMD010_AcceptEngineeringApplication", "HEMMD010_ReturnEngineeringApplication"
        };
        for (String name : names) {
            server.register(name, this, true);
        }
    }

    @Override
    public Answer run(String name, Call call) {
        String compCode = call.compCode();
        Session session = call.session;
        if ("HEMMD010_GetEngineeringApplicationList".equals(name)) {
            return list(call, compCode);
        } else if ("HEMMD010_GetApplyDate".equals(name)) {
            TreeSet<String> dates = new TreeSet<String>(Collections.reverseOrder());
            for (Application app : mServer.applications().values()) {
                if (app.get("compCode").equals(compCode) && app.get("sDate").length() >= 8) {
                    dates.add(app.get("sDate").substring(0, 8));
                }
            }
            List<Object> rows = new ArrayList<Object>();
            for (String date : dates) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("applyDate", date);
                row.put("applyDateName", date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8));
                rows.add(row);
            }
            return Answer.json(Answer.rows(rows));
        } else if ("HEMMD010_GetTrnsDept".equals(name)) {
            return Answer.json(Answer.rows(Data.pick(mData.rows("department", "compCode", compCode), "trnsDept", "trnsDeptName")));
        } else if ("HEMMD010_GetCode".equals(name)) {
            String type = call.param("type");
            if (type.isEmpty()) {
                return Answer.json(Answer.fail("No code type given."));
            }
            return Answer.json(Answer.rows(Data.pick(mData.rows("code", "type", type), "code", "codeName")));
        } else if ("HEMMD010_GetRoomNo".equals(name)) {
            return Answer.json(Answer.rows(Data.pick(mData.rows("room", "compCode", compCode), "roomNo")));
        } else if ("HEMMD010_GetUserInfo".equals(name)) {
            Map<String, Object> json = Answer.ok();
            json.put("loginId", session.loginId());
            json.put("userName", session.user.get("userName"));
            json.put("userDept", session.user.get("department"));
            Map<String, String> dept = mData.row("department", "compCode", compCode, "trnsDept", session.user.get("department"));
            json.put("userDeptName", dept == null ? "" : dept.get("trnsDeptName"));
            return Answer.json(json);
        } else if ("HEMMD010_GetApplyContent".equals(name)) {
            return Answer.json(Answer.rows(Data.pick(mData.rows("content", "compCode", compCode), "code", "codeName")));
        } else if ("HEMMD010_CreateEngineeringApplication".equals(name)) {
            return create(call, compCode);
        }

        // The rest act on one application.
        String engNo = StandInServer.decodeAgain(call.param("engNo"));
        Application app = mServer.application(compCode, engNo);
        if (app == null) {
            return Answer.json(Answer.fail("Application " + engNo + " does not exist in " + compCode + "."));
        }
        if ("HEMMD010_GetEngineeringApplicationByEngNo".equals(name)) {
            Map<String, Object> json = Answer.ok();
            json.putAll(app.toJson(mData, true));
            putFlags(json, session);
            json.put("isSameDept", sameDept(session, app) ? "Y" : "N");
            return Answer.json(json);
        }
        String status = app.get("status");
        String statusName = Application.codeName(mData, "ESTUS", status);
        String now = StandInServer.now(DATETIME_MIN_JSON);
        if ("HEMMD010_ApproveEngineeringApplication".equals(name)) {
            if (!APPROVING.equals(status)) {
                return Answer.json(Answer.fail("Application " + engNo + " is " + statusName + ", not waiting for approval."));
            }
            String refusal = refuseApprover(session, app);
            if (refusal != null) {
                return Answer.json(Answer.fail(refusal));
            }
            app.set("status", PROCESSING);
            app.set("approve", "Y");
            app.set("approveId", session.loginId());
            app.set("dealDate", now);
            return Answer.json(Answer.ok());
        } else if ("HEMMD010_RejectEngineeringApplication".equals(name)) {
            String reason = call.param("cxlReason").trim();
            if (reason.isEmpty()) {
                return Answer.json(Answer.fail("Please give the reason for rejecting."));
            }
            if (APPROVING.equals(status)) {
                String refusal = refuseApprover(session, app);
                if (refusal != null) {
                    return Answer.json(Answer.fail(refusal));
                }
            } else if (PROCESSING.equals(status) || RETURN.equals(status)
                    || CREATE_PR.equals(status) || RECOMMENDATION.equals(status)) {
                if (!session.flag("isEngDept")) {
                    return Answer.json(Answer.fail("Only the engineering department can reject an application in process."));
                }
            } else {
                return Answer.json(Answer.fail("Application " + engNo + " is " + statusName + " and cannot be rejected."));
            }
            app.set("status", CANCEL);
            app.set("cxlReason", reason);
            app.set("cxlId", session.loginId());
            return Answer.json(Answer.ok());
        } else if ("HEMMD010_AcceptEngineeringApplication".equals(name)) {
            if (!COMPLETED.equals(status)) {
                return Answer.json(Answer.fail("Application " + engNo + " is " + statusName + ", not completed."));
            }
            String refusal = refuseApprover(session, app);
            if (refusal != null) {
                return Answer.json(Answer.fail(refusal));
            }
            app.set("status", CLOSED);
            app.set("acceptDate", now);
            app.set("acceptId", session.loginId());
            app.set("acceptMk", "Y");
            return Answer.json(Answer.ok());
        } else {
            // HEMMD010_ReturnEngineeringApplication
            String reason = call.param("rebReason").trim();
            if (reason.isEmpty()) {
                return Answer.json(Answer.fail("Please give the reason for returning."));
            }
            if (!COMPLETED.equals(status)) {
                return Answer.json(Answer.fail("Application " + engNo + " is " + statusName + ", not completed."));
            }
            String refusal = refuseApprover(session, app);
            if (refusal != null) {
                return Answer.json(Answer.fail(refusal));
            }
            app.set("status", RETURN);
            app.set("rebReason", reason);
            return Answer.json(Answer.ok());
        }
    }

    /** Params compCode, engNo, roomNo, applyDate, trnsDept, eType, status ("*" or "" = any). */
    private Answer list(Call call, String compCode) {
        Session session = call.session;
        String engNo = call.param("engNo").trim().toUpperCase();
        String roomNo = call.param("roomNo").trim().toUpperCase();
        String applyDate = call.param("applyDate");
        String trnsDept = call.param("trnsDept");
        String eType = call.param("eType");
        String status = call.param("status");

        List<Application> found = new ArrayList<Application>();
        for (Application app : mServer.applications().values()) {
            if (!app.get("compCode").equals(compCode)
                    || (!any(engNo) && !app.get("engNo").toUpperCase().contains(engNo))
                    || (!any(roomNo) && !app.get("roomNo").toUpperCase().contains(roomNo))
                    || (!any(applyDate) && !app.get("sDate").startsWith(applyDate))
                    || (!any(trnsDept) && !app.get("trnsDept").equals(trnsDept))
                    || (!any(eType) && !app.get("eType").equals(eType))
                    || (!any(status) && !app.get("status").equals(status))) {
                continue;
            }
            found.add(app);
        }
        // newest first
        Collections.sort(found, new Comparator<Application>() {
            @Override
            public int compare(Application a, Application b) {
                int c = b.get("sDate").compareTo(a.get("sDate"));
                return c != 0 ? c : b.get("engNo").compareTo(a.get("engNo"));
            }
        });
        List<Object> rows = new ArrayList<Object>();
        for (Application app : found) {
            Map<String, Object> row = app.toJson(mData, false);
            row.put("isSameDept", sameDept(session, app) ? "Y" : "N");
            rows.add(row);
        }
        Map<String, Object> json = Answer.rows(rows);
        putFlags(json, session);
        return Answer.json(json);
    }

    /** Params compCode, roomNo (may be empty), trnsDept, content; answers the new engNo. */
    private Answer create(Call call, String compCode) {
        Session session = call.session;
        String roomNo = call.param("roomNo").trim();
        String trnsDept = call.param("trnsDept");
        String content = call.param("content");
        if (!roomNo.isEmpty() && mData.row("room", "compCode", compCode, "roomNo", roomNo) == null) {
            return Answer.json(Answer.fail("Room " + roomNo + " does not exist."));
        }
        Map<String, String> dept = mData.row("department", "compCode", compCode, "trnsDept", trnsDept);
        if (dept == null) {
            return Answer.json(Answer.fail("Department " + trnsDept + " does not exist."));
        }
        if (content.trim().isEmpty()) {
            return Answer.json(Answer.fail("Please describe the work."));
        }
        String prefix = "EN" + StandInServer.now(DATE_JSON);
        int seq = 1;
        while (mServer.applications().containsKey(prefix + String.format("%03d", seq))) {
            seq++;
        }
        Application app = new Application();
        app.set("compCode", compCode);
        app.set("engNo", prefix + String.format("%03d", seq));
        app.set("status", APPROVING);
        app.set("sDate", StandInServer.now(DATETIME_MIN_JSON));
        app.set("roomNo", roomNo);
        app.set("trnsDept", trnsDept);
        app.set("userId", session.loginId());
        app.set("userDept", session.user.get("department"));
        app.set("applicant", session.user.get("userName"));
        app.set("content", content);
        mServer.applications().put(app.get("engNo"), app);

        Map<String, Object> json = Answer.ok();
        json.put("msg", "Application " + app.get("engNo") + " created.");
        json.put("engNo", app.get("engNo"));
        return Answer.json(json);
    }

    /** Why this user may not approve, reject (status 2), accept or return this application, or null. */
    private String refuseApprover(Session session, Application app) {
        if (!session.flag("hasApproveAuth")) {
            return "You have no approval authority.";
        }
        if (!sameDept(session, app)) {
            return "Application " + app.get("engNo") + " belongs to department " + app.get("trnsDept")
                    + ", not yours (" + session.user.get("department") + ").";
        }
        return null;
    }

    private static boolean sameDept(Session session, Application app) {
        return app.get("trnsDept").equals(session.user.get("department"));
    }

    /** The user's flags, as JSON booleans (the list and the material tab read them with getBoolean). */
    private static void putFlags(Map<String, Object> json, Session session) {
        json.put("hasApproveAuth", session.flag("hasApproveAuth"));
        json.put("isEngDept", session.flag("isEngDept"));
        json.put("isEngMgr", session.flag("isEngMgr"));
    }

    private static boolean any(String filter) {
        return filter.isEmpty() || "*".equals(filter);
    }
}
