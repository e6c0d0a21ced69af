/*
 * Stand-in for the app's back-end server (used by the tests and the start command; not the real
 * server). Session: one signed-in user, found by the JSESSIONID cookie.
 */
package standin;

import java.util.Map;

public final class Session {

    /** The JSESSIONID value. */
    public final String id;
    /** The user's row of the [user] table. */
    public final Map<String, String> user;
    /** The current row of the [environment] table (the first of the user's after checkpwd). */
    public Map<String, String> env;
    /** The form-session key (tabkey) handed out last, or null before any. */
    public String tabkey;
    /** The MAC address the app registered. */
    public String macAddress = "";

    public Session(String id, Map<String, String> user, Map<String, String> env) {
        this.id = id;
        this.user = user;
        this.env = env;
    }

    public String loginId() {
        return user.get("loginId");
    }

    /** A Y/N flag of the user's row as a boolean. */
    public boolean flag(String column) {
        return "Y".equals(user.get(column));
    }
}
