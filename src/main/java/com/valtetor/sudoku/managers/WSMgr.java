/*
 * Builds and posts the JSON requests for the game service and applies the replies to local user
 * data. Every call starts from newRequest's shared fields, adds its own keys, and goes through
 * post, which returns null on a non-200 status or an unparsable body. On a good error code, the
 * sync calls then hand the reply to UserMgr, UserStatsMgr or the preferences. Because local state
 * changes only on a good error code, a failed or null reply leaves each pending delta, range or
 * record in place, and the next call sends it again.
 */
package com.valtetor.sudoku.managers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.utils.WSClass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;

/**
 * Client of the game web service. Each call posts a JSON object with what the client holds for it
 * to the service URL (R.string.URL_SOODEX_SERVICE, or URL_SOODEX_SERVICE_NP for a new purchase)
 * followed by the call name, and parses the reply into its WSClass type. Null means no reply, or
 * one that does not parse; connection failures are thrown to the calling task. What the reply
 * carries beyond its error code and header is applied here, on success only.
 */
public class WSMgr {

    /**
     * One Gson instance decodes every reply; post uses it only through fromJson and never changes
     * it, so concurrent calls can share it.
     */
    private static final Gson gson = new Gson();

    /**
     * Full sync of the user, after which the reply is merged into the local data.
     */
    public static WSClass.SyncUser syncUser() throws IOException {
        return syncUser(false);
    }

    /**
     * A handshake only asks for the server time and release version: it sends the user id,
     * version and language, and applies nothing.
     */
    public static WSClass.SyncUser syncUser(boolean handshake) throws IOException {
        JsonObject request = newRequest();
        // The flag goes on every request, so the server can tell a handshake from a full sync
        // without looking at which other keys are present.
        request.addProperty("hs", handshake ? 1 : 0);

        if (!handshake) {
            request.addProperty("nn", UserMgr.getNickname());
            // Sent as 1 or 0 rather than a JSON boolean, like the handshake flag.
            request.addProperty("fs", UserMgr.isProfileDirty() ? 1 : 0);
            request.addProperty("co", UserMgr.getCoins());
            request.addProperty("cd", UserMgr.getCoinsEarned());
            request.addProperty("gp", UserMgr.getGameProgress());
            // The changed level range travels as pipe-joined ints, so a range of {5, 4, 3} is sent
            // as "5|4|3".
            request.addProperty("gr", SoodexTools.joinIntsPipe(UserMgr.getLevelRange()));
            addDailyChallenge(request);
            request.addProperty("swc", UserStatsMgr.getPendingCurrentWeek());
            request.addProperty("swh", UserStatsMgr.getPendingHistory());
            request.addProperty("ap", SoodexApp.getSpMgr().getString("sp_cg006", ""));
        }

        // The call name is appended directly to the service URL, so that URL must already end
        // where a call name can follow.
        WSClass.SyncUser response = post(SoodexApp.getServiceUrl() + "syncUser", request, WSClass.SyncUser.class);

        // Nothing is applied for a handshake, a null reply, an error code other than 0 or 30, or a
        // missing body. In each of those cases the pending coin delta, stats and daily-challenge
        // record stay queued.
        if (!handshake && response != null && (response.errorCode == 0 || response.errorCode == 30) && response.bodyData != null) {
            // A failure part-way through the merge is logged and the reply is still returned, so
            // the steps before the failing one stay applied.
            try {
                WSClass.Body_syncUser body = response.bodyData;
                // The server's user id is stored first, so requests built after this merge carry
                // it in newRequest.
                UserMgr.setUserId(body.userGameID);
                // The server total already holds the delta sent; setCoins clears it.
                UserMgr.setCoins(body.coins);
                if (body.gameProgress != null)
                    UserMgr.applyGameProgress(body.gameProgress, 0);
                // The pending weekly stats were sent; the merges queue what the server lacks.
                UserStatsMgr.clearRecordedFlags();
                UserStatsMgr.getInstance().mergeCurrentWeek(body.statsWeekCurrent);
                UserStatsMgr.getInstance().mergeHistory(body.statsWeekHistory);
                // The daily-challenge record was sent; the merge marks it again where local is ahead.
                SoodexApp.getSpMgr().removeKey("spus_0331");
                // The month progress and trophies are merged only when the daily-challenge manager
                // exists; otherwise those reply fields are skipped.
                if (SoodexApp.getDailyChallengeMgr() != null)
                    UserMgr.syncProgress(body.currentYearMonth, body.currentMapProgress, body.dailyChallengeTrophies);
                // The last resync, as the settings dialog shows it.
                SoodexApp.getSpMgr().putString("sp_us003", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        }

        return response;
    }

    /**
     * Sends the coin delta; the server's total replaces the local one and clears the delta.
     */
    public static WSClass.SyncCoins syncCoins() throws IOException {
        JsonObject request = newRequest();
        request.addProperty("co", UserMgr.getCoins());
        request.addProperty("cd", UserMgr.getCoinsEarned());

        WSClass.SyncCoins response = post(SoodexApp.getServiceUrl() + "syncCoins", request, WSClass.SyncCoins.class);

        // The local total is replaced only on error code 0 with a coins body. Otherwise the delta
        // stays, and the next syncCoins or syncUser sends it again.
        if (response != null && response.errorCode == 0 && response.bodyCoins != null)
            UserMgr.setCoins(response.bodyCoins.coins);

        return response;
    }

    /**
     * Sends the level progress with its changed range, and the coin delta, which clearLevelRange
     * clears with the range.
     */
    public static WSClass.SyncGameProgress syncGameProgress() throws IOException {
        JsonObject request = newRequest();
        request.addProperty("gp", UserMgr.getGameProgress());
        request.addProperty("gr", SoodexTools.joinIntsPipe(UserMgr.getLevelRange()));
        request.addProperty("co", UserMgr.getCoins());
        request.addProperty("cd", UserMgr.getCoinsEarned());

        WSClass.SyncGameProgress response = post(SoodexApp.getServiceUrl() + "syncGameProgress", request, WSClass.SyncGameProgress.class);

        // Error codes 0 and 10 both clear the range; any other code or a null reply keeps it for
        // the next sync. The reply's coin total is not applied here.
        if (response != null && (response.errorCode == 0 || response.errorCode == 10))
            UserMgr.clearLevelRange();

        return response;
    }

    /**
     * Sends the current month's daily-challenge record and the month records; on success the
     * record is no longer pending.
     */
    public static WSClass.SyncDailyChallenge syncDailyChallenge() throws IOException {
        JsonObject request = newRequest();
        addDailyChallenge(request);

        WSClass.SyncDailyChallenge response = post(SoodexApp.getServiceUrl() + "syncDailyChallenge", request, WSClass.SyncDailyChallenge.class);

        // The same two codes as syncGameProgress end the pending state; otherwise the record is
        // sent again by the next syncDailyChallenge or syncUser.
        if (response != null && (response.errorCode == 0 || response.errorCode == 10))
            SoodexApp.getSpMgr().removeKey("spus_0331");

        return response;
    }

    /**
     * Posts a saved purchase (original JSON, signature, base plan and offer info) for the server to
     * validate. The reply is left to the caller.
     */
    public static WSClass.NewPurchase newPurchase(String code, String token, String sign, String payload) throws IOException {
        JsonObject request = newRequest();
        request.addProperty("code", code);
        request.addProperty("token", token);
        request.addProperty("sign", sign);
        request.addProperty("payload", payload);

        // Only this call posts to the separate purchase URL; the request still carries the shared
        // fields from newRequest.
        return post(SoodexApp.getServiceUrlNp() + "newPurchase", request, WSClass.NewPurchase.class);
    }

    /**
     * Deletes the user on the server; on success the local user id is dropped, so no later call
     * names the deleted user.
     */
    public static WSClass.DeleteAccount deleteAccount() throws IOException {
        WSClass.DeleteAccount response = post(SoodexApp.getServiceUrl() + "deleteAccount", newRequest(), WSClass.DeleteAccount.class);

        // The stored id is removed only on error code 0, so a failed delete keeps the user id for
        // a retry.
        if (response != null && response.errorCode == 0)
            SoodexApp.getSpMgr().removeKey("sp_us002");

        return response;
    }

    /**
     * What every call sends: user id, player, version, schema version and language.
     */
    private static JsonObject newRequest() {
        // A fresh object is built for each call, so keys one call adds never leak into another.
        JsonObject request = new JsonObject();
        request.addProperty("id", UserMgr.getUserId());
        request.addProperty("pt", UserMgr.getPlayerTag());
        request.addProperty("vc", SoodexApp.getVersionCode());
        request.addProperty("sv", SoodexApp.getSchemaVersion());
        request.addProperty("lg", LanguageMgr.getSavedLanguage(SoodexApp.getAppContext()));
        return request;
    }

    /**
     * The current month's record (month key, day progress, total) and the month records.
     */
    private static void addDailyChallenge(JsonObject request) {
        String[] parts = UserMgr.getProfileParts();
        // The month key must be numeric: Integer.valueOf throws NumberFormatException, which is
        // not an IOException, and that exception goes straight to the caller.
        request.addProperty("ym", Integer.valueOf(parts[0]));
        request.addProperty("mp", parts[1]);
        // The total is sent as the numeric value of the first character of the third part. For
        // example, a part beginning with 'A' sends 65. An empty part throws.
        request.addProperty("dt", (int) parts[2].charAt(0));
        request.addProperty("dct", SoodexApp.getSpMgr().getString("spus_0332", ""));
    }

    private static <T> T post(String url, JsonObject request, Class<T> responseClass) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connecting and reading each get 15 000 ms, so a stalled server fails the call with
            // an IOException after at most about 30 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            // The body is written and its stream is closed before getResponseCode, which is what
            // sends the request and waits for the status.
            out.close();

            // Any status but 200 gives null without reading the body; the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; the whole body is
            // buffered before decoding so multi-byte UTF-8 characters are never split.
            while ((n = in.read(buffer)) > 0)
                body.write(buffer, 0, n);
            in.close();

            try {
                // Only JSON syntax or type errors are caught and turned into null; I/O errors
                // while reading propagate as IOException.
                return gson.fromJson(body.toString("UTF-8"), responseClass);
            } catch (JsonParseException e) {
                SoodexApp.logException(e);
                return null;
            }
        } finally {
            // The connection is released on every path, including a return of null and any
            // exception thrown above.
            connection.disconnect();
        }
    }
}
