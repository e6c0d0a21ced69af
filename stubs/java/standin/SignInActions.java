/*
 * Stand-in for the app's back-end server (used by the tests and the start command; not the real
 * server). SignInActions: sign in/out, work environments, form session, MAC address, authorised
 * programs and actions, and the app version.
 */
package standin;

import standin.StandInServer.Answer;
import standin.StandInServer.Call;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SignInActions implements StandInServer.Actions {

    private final StandInServer mServer;
    private final Data mData;

    public SignInActions(StandInServer server) {
        mServer = server;
        mData = server.data();
        server.register("checkpwd", this, false);
        server.register("logout", this, false);
        server.register("changeWorkEnvr", this, true);
        server.register("HUIMD010_GetUserEnvr", this, true);
        server.register("HUIMD010_GetAppVersion", this, false);
        server.register("HUIMD010_CreateFormSession", this, true);
        server.register("HUIMD010_SetMacAddress", this, true);
        server.register("HUIMD010_GetAuthorizedPgm", this, true);
        server.register("HUIMD010_GetAuthorizedAction", this, true);
    }

    @Override
    public Answer run(String name, Call call) {
        if ("checkpwd".equals(name)) {
            return checkpwd(call);
        } else if ("logout".equals(name)) {
            if (call.session != null) {
                mServer.dropSession(call.session);
            }
            return Answer.json(Answer.ok());
        } else if ("changeWorkEnvr".equals(name)) {
            return changeWorkEnvr(call);
        } else if ("HUIMD010_GetUserEnvr".equals(name)) {
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, String> env : mServer.environments(call.session.loginId())) {
                rows.add(environment(env));
            }
            return Answer.json(Answer.rows(rows));
        } else if ("HUIMD010_GetAppVersion".equals(name)) {
            return appVersion(call);
        } else if ("HUIMD010_CreateFormSession".equals(name)) {
            call.session.tabkey = mServer.randomKey();
            Map<String, Object> json = Answer.ok();
            json.put("msg", call.session.tabkey);
            return Answer.json(json);
        } else if ("HUIMD010_SetMacAddress".equals(name)) {
            call.session.macAddress = call.param("macAddress");
            return Answer.json(Answer.ok());
        } else if ("HUIMD010_GetAuthorizedPgm".equals(name)) {
            // params sysId: only the programs of that system (pgmId starts with it)
            String sysId = call.param("sysId");
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, String> pgm : mData.rows("program", "loginId", call.session.loginId())) {
                if (!pgm.get("pgmId").startsWith(sysId)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("pgmId", pgm.get("pgmId"));
                row.put("pgmName", pgm.get("pgmName"));
                rows.add(row);
            }
            return Answer.json(Answer.rows(rows));
        } else {
            // HUIMD010_GetAuthorizedAction; params sysId as above
            String sysId = call.param("sysId");
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, String> act : mData.rows("action", "loginId", call.session.loginId())) {
                if (!act.get("pgmId").startsWith(sysId)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("pgmId", act.get("pgmId"));
                row.put("actName", act.get("actName"));
                rows.add(row);
            }
            return Answer.json(Answer.rows(rows));
        }
    }

    /** Form fields id, pwd, macAddress; a new session on success. */
    private Answer checkpwd(Call call) {
        String id = call.form.containsKey("id") ? call.form.get("id") : "";
        String pwd = call.form.containsKey("pwd") ? call.form.get("pwd") : "";
        if (id.trim().isEmpty()) {
            return Answer.json(Answer.fail("Please enter your user id."));
        }
        Map<String, String> user = mData.row("user", "loginId", id.trim());
        if (user == null) {
            return Answer.json(Answer.fail("User " + id + " does not exist."));
        }
        if (!user.get("password").equals(pwd)) {
            return Answer.json(Answer.fail("Wrong password."));
        }
        List<Map<String, String>> envs = mServer.environments(user.get("loginId"));
        if (envs.isEmpty()) {
            return Answer.json(Answer.fail("User " + id + " has no work environment."));
        }
        Session session = mServer.newSession(user, envs.get(0));
        session.macAddress = call.form.containsKey("macAddress") ? call.form.get("macAddress") : "";

        Map<String, Object> json = Answer.ok();
        for (String key : new String[] {"loginId", "userName", "company", "department", "division", "section1", "section2"}) {
            json.put(key, user.get(key));
        }
        json.putAll(environment(session.env));
        Answer answer = Answer.json(json);
        answer.headers.put("Set-Cookie", "JSESSIONID=" + session.id + "; Path=/");
        return answer;
    }

    /**
     * Form fields country, location, carrier and tabkey (each URL-encoded once more by the app).
     * Only one of the user's environments; a tabkey other than the session's form-session key is
     * refused (an empty one, as the app sends when it has none, is taken). Answers the new
     * tabkey in msg.
     */
    private Answer changeWorkEnvr(Call call) {
        String country = StandInServer.decodeAgain(call.form.get("country"));
        String location = StandInServer.decodeAgain(call.form.get("location"));
        String carrier = StandInServer.decodeAgain(call.form.get("carrier"));
        String tabkey = StandInServer.decodeAgain(call.form.get("tabkey"));
        Map<String, String> env = mData.row("environment", "loginId", call.session.loginId(),
                "country", country, "location", location, "carrier", carrier);
        if (env == null) {
            return Answer.json(Answer.fail("Environment " + country + "-" + location + "-" + carrier
                    + " is not one of yours."));
        }
        if (!tabkey.isEmpty() && call.session.tabkey != null && !tabkey.equals(call.session.tabkey)) {
            return Answer.json(Answer.fail("Form session " + tabkey + " is not this session's."));
        }
        call.session.env = env;
        call.session.tabkey = mServer.randomKey();
        Map<String, Object> json = Answer.ok();
        json.put("msg", call.session.tabkey);
        json.putAll(environment(env));
        return Answer.json(json);
    }

    /** Params appCode; no session needed. */
    private Answer appVersion(Call call) {
        String appCode = call.param("appCode");
        Map<String, String> app = mData.row("app", "appCode", appCode);
        if (app == null) {
            return Answer.json(Answer.fail("No version is published for " + appCode + "."));
        }
        String host = call.exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + mServer.port();
        }
        Map<String, Object> json = Answer.ok();
        json.put("appCode", app.get("appCode"));
        json.put("appVersion", app.get("appVersion"));
        json.put("appVersionName", app.get("appVersionName"));
        json.put("appDownloadUrl", "http://" + host + app.get("appDownloadUrl"));
        return Answer.json(json);
    }

    private static Map<String, Object> environment(Map<String, String> env) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("country", env.get("country"));
        row.put("location", env.get("location"));
        row.put("carrier", env.get("carrier"));
        row.put("compCode", env.get("compCode"));
        return row;
    }
}
