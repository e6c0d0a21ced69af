/*
 * Stand-in for the app's back-end server (used by the tests and the start command; not the real
 * server). PhotoActions: the photos of an application: upload (a multipart/form-data POST whose
 * action and fields are in the URL query), get one photo's bytes, delete one.
 *
 * An application's photos share one reference, its photoApplyUpload ("PH" + engNo, set at its
 * first upload); each photo is refKey (that reference), serverFilename (named here),
 * clientFilename (as the app sent it) and the uploaded JPEG bytes, held in memory.
 */
package standin;

import standin.StandInServer.Answer;
import standin.StandInServer.Call;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PhotoActions implements StandInServer.Actions {

    /** The status an upload by a user who may not touch the application gets. */
    public static final int FORBIDDEN = 403;

    private final StandInServer mServer;

    public PhotoActions(StandInServer server) {
        mServer = server;
        server.register("HEMMD010_UploadApplyPhotoByEngNo", this, true);
        server.register("HEMMD010_GetApplyPhoto", this, true);
        server.register("HEMMD010_DeleteApplyPhoto", this, true);
    }

    @Override
    public Answer run(String name, Call call) {
        String compCode = call.compCode();
        if ("HEMMD010_GetApplyPhoto".equals(name)) {
            // params compCode, refKey, serverFilename; answers the image itself
            Map<String, Object> photo = findPhoto(compCode, call.param("refKey"), call.param("serverFilename"));
            if (photo == null) {
                return Answer.json(404, Answer.fail("No photo " + call.param("serverFilename") + " under " + call.param("refKey") + "."));
            }
            return Answer.bytes("image/jpeg", (byte[]) photo.get("bytes"));
        }

        String engNo = StandInServer.decodeAgain(call.param("engNo"));
        Application app = mServer.application(compCode, engNo);
        if (app == null) {
            return Answer.json(Answer.fail("Application " + engNo + " does not exist in " + compCode + "."));
        }
        if ("HEMMD010_UploadApplyPhotoByEngNo".equals(name)) {
            return upload(call, app);
        }

        // HEMMD010_DeleteApplyPhoto: params compCode, engNo, refKey, serverFilename
        if (!mayTouch(call.session, app)) {
            return Answer.json(Answer.fail(refusal(call.session, app)));
        }
        String refKey = call.param("refKey");
        String serverFilename = call.param("serverFilename");
        for (Iterator<Map<String, Object>> it = app.photos.iterator(); it.hasNext(); ) {
            Map<String, Object> photo = it.next();
            if (photo.get("refKey").equals(refKey) && photo.get("serverFilename").equals(serverFilename)) {
                it.remove();
                return Answer.json(Answer.ok());
            }
        }
        return Answer.json(Answer.fail("Application " + engNo + " has no photo " + serverFilename + "."));
    }

    /** Query fields compCode, engNo, clientFilename; the body is multipart/form-data holding one JPEG file. */
    private Answer upload(Call call, Application app) {
        if (!mayTouch(call.session, app)) {
            return Answer.json(FORBIDDEN, Answer.fail(refusal(call.session, app)));
        }
        byte[] jpeg = filePart(call);
        if (jpeg == null) {
            return Answer.json(Answer.fail("The request holds no photo (a multipart/form-data file part)."));
        }
        if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xFF || (jpeg[1] & 0xff) != 0xD8) {
            return Answer.json(Answer.fail("The photo is not a JPEG image."));
        }
        if (app.get("photoApplyUpload").isEmpty()) {
            app.set("photoApplyUpload", "PH" + app.get("engNo"));
        }
        String refKey = app.get("photoApplyUpload");
        int n = 1;
        while (findPhoto(app.get("compCode"), refKey, refKey + "_" + n + ".jpg") != null) {
            n++;
        }
        Map<String, Object> photo = new LinkedHashMap<String, Object>();
        photo.put("refKey", refKey);
        photo.put("serverFilename", refKey + "_" + n + ".jpg");
        photo.put("clientFilename", call.param("clientFilename"));
        photo.put("bytes", jpeg);
        app.photos.add(photo);

        Map<String, Object> json = Answer.ok();
        json.put("msg", "Photo " + photo.get("serverFilename") + " added to application " + app.get("engNo") + ".");
        return Answer.json(json);
    }

    /** The photo with this reference and server file name among the company's applications, or null. */
    private Map<String, Object> findPhoto(String compCode, String refKey, String serverFilename) {
        for (Application app : mServer.applications().values()) {
            if (!app.get("compCode").equals(compCode)) {
                continue;
            }
            for (Map<String, Object> photo : app.photos) {
                if (photo.get("refKey").equals(refKey) && photo.get("serverFilename").equals(serverFilename)) {
                    return photo;
                }
            }
        }
        return null;
    }

    /**
     * Photos of an application are added and deleted by the staff of its department or of the
     * applicant's department, and by the engineering department.
     */
    private static boolean mayTouch(Session session, Application app) {
        String dept = session.user.get("department");
        return session.flag("isEngDept") || dept.equals(app.get("trnsDept")) || dept.equals(app.get("userDept"));
    }

    private static String refusal(Session session, Application app) {
        return "Application " + app.get("engNo") + " belongs to department " + app.get("trnsDept")
                + "; " + session.loginId() + " (" + session.user.get("department") + ") may not change its photos.";
    }

    /** The content of the first part with a filename in a multipart/form-data body, or null. */
    private static byte[] filePart(Call call) {
        String contentType = call.exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() >= 2) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null || boundary.isEmpty()) {
            return null;
        }
        byte[] body = call.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length;
            if (headStart + 2 <= body.length && body[headStart] == '-' && body[headStart + 1] == '-') {
                return null; // the closing delimiter
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) {
                return null;
            }
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) {
                return null;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
            if (head.toLowerCase().contains("filename=")) {
                byte[] content = new byte[next - (headEnd + 4)];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                return content;
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
