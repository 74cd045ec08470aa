/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The academy service the app binds to. Every async call returns its request id at once and
 * answers later on the service's own thread, from the data in {@link ARAcademyStore}. A cancelled
 * request still answers, with ARACADEMY_ERROR_REQUEST_CANCELED, unless it had already started.
 */
public class ARAcademyManager extends Service {

    public class LocalBinder extends Binder {
        public ARAcademyManager getService() {
            return ARAcademyManager.this;
        }
    }

    private interface Work {
        void run() throws ARAcademyException;
    }

    private interface Answer {
        void error(ARACADEMY_ERROR_ENUM error);
    }

    private final IBinder mBinder = new LocalBinder();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ARAcademyManager");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger mNextRequestId = new AtomicInteger(1);
    private final Map<Integer, Boolean> mCanceled = new ConcurrentHashMap<>();
    private volatile String mUser;
    private volatile String mPassword;

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private int request(final Work work, final Answer answer) {
        final int id = mNextRequestId.getAndIncrement();
        mCanceled.put(id, false);
        mExecutor.execute(() -> {
            if (Boolean.TRUE.equals(mCanceled.remove(id))) {
                answer.error(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_CANCELED);
                return;
            }
            try {
                work.run();
            } catch (ARAcademyException e) {
                answer.error(e.getError());
            }
        });
        return id;
    }

    /** The signed-in account; a deleted account or a changed password is an authentication failure. */
    private JSONObject auth() throws ARAcademyException {
        String user = mUser;
        String password = mPassword;
        if (user == null) {
            throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_MANAGER);
        }
        JSONObject account = ARAcademyStore.readAccount(user);
        if (account == null || !account.optString("password").equals(password)) {
            throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_AUTHENTICATION);
        }
        return account;
    }

    private static JSONObject run(JSONObject account, int runId) throws ARAcademyException {
        JSONObject run = ARAcademyStore.readJson(ARAcademyStore.runFile(account.optString("username"), runId));
        if (run == null) {
            throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_BAD_REQUEST);
        }
        return run;
    }

    private static ARAcademyPilot pilot(JSONObject account, boolean self) {
        ARAcademyProfile profile = new ARAcademyProfile(account.optJSONObject("profile"));
        long time = 0;
        int crashes = 0;
        List<JSONObject> runs = ARAcademyStore.runs(account.optString("username"));
        for (JSONObject run : runs) {
            time += run.optLong("total_run_time");
            crashes += run.optInt("crash");
        }
        JSONObject drones = account.optJSONObject("drones");
        ARAcademyPilotStatistics statistics = new ARAcademyPilotStatistics(time, runs.size(), crashes,
                drones == null ? 0 : drones.length());
        return new ARAcademyPilot(self || profile.getRunVisibility() ? new ARAcademyPilotDetails(profile) : null, statistics);
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    public boolean isConnected() throws ARAcademyException {
        return mUser != null;
    }

    public String GetUserName() throws ARAcademyException {
        return mUser;
    }

    public ARACADEMY_ERROR_ENUM cancelRequest(int requestId) {
        return mCanceled.replace(requestId, true) != null
                ? ARACADEMY_ERROR_ENUM.ARACADEMY_OK : ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_BAD_PARAMETER;
    }

    public ARACADEMY_ERROR_ENUM cancelAllRequests() {
        for (Integer id : mCanceled.keySet()) {
            mCanceled.replace(id, true);
        }
        return ARACADEMY_ERROR_ENUM.ARACADEMY_OK;
    }

    public void disconnect() {
        mUser = null;
    }

    public int asyncConnect(final String login, final String password, final ARAcademyConnectionListener listener) throws ARAcademyException {
        return request(() -> {
            JSONObject account = ARAcademyStore.readAccount(login);
            if (account == null || password == null || !password.equals(account.optString("password"))) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_AUTHENTICATION);
            }
            mPassword = password;
            mUser = account.optString("username");
            listener.onConnectionResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK);
        }, listener::onConnectionResponse);
    }

    public int asyncAuthGetProfile(final ARAcademyAuthGetProfileListener listener) throws ARAcademyException {
        return request(() -> {
            ARAcademyProfile profile = new ARAcademyProfile(auth().optJSONObject("profile"));
            if (profile.getAvatar() != null) {
                // the avatar's address is about to be given out
                ARAcademyStore.startMediaServer();
            }
            listener.onAuthGetProfileResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK, profile);
        }, error -> listener.onAuthGetProfileResponse(error, null));
    }

    public int asyncAnonymousCreationProfile(final ARAcademyAnonymousProfile profile, final ARAcademyAnonymousCreationProfileListener listener) throws ARAcademyException {
        return request(() -> {
            ARAcademyErrors errors = new ARAcademyErrors();
            String username = profile.getUsername();
            if (username == null || username.isEmpty()) {
                errors.mUsername = "10001 This field is required.";
            } else if (username.length() > 30) {
                errors.mUsername = "10010 Ensure this value has at most 30 characters.";
            } else if (!username.matches("[A-Za-z0-9_.-]+")) {
                errors.mUsername = "10002 Enter a valid username.";
            } else if (ARAcademyStore.readAccount(username) != null) {
                errors.mUsername = "20001 A user with that username already exists.";
            }
            if (profile.getPassword() == null || profile.getPassword().isEmpty()) {
                errors.mPassword = "10001 This field is required.";
            }
            if (profile.getEmail() == null || profile.getEmail().isEmpty()) {
                errors.mEmail = "10001 This field is required.";
            } else if (!isEmail(profile.getEmail())) {
                errors.mEmail = "10002 Enter a valid e-mail address.";
            } else if (ARAcademyStore.accountByEmail(profile.getEmail()) != null) {
                errors.mEmail = "20002 This e-mail is already registered.";
            }
            if (!errors.isEmpty()) {
                profile.mErrors = errors;
                listener.onAnonymousCreationProfileResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_BAD_REQUEST, profile);
                return;
            }
            try {
                ARAcademyStore.writeAccount(new JSONObject().put("username", username)
                        .put("password", profile.getPassword())
                        .put("profile", new JSONObject().put("email", profile.getEmail())));
            } catch (JSONException e) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR);
            }
            listener.onAnonymousCreationProfileResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK, profile);
        }, error -> listener.onAnonymousCreationProfileResponse(error, profile));
    }

    public int asyncAuthSetProfile(final ARAcademyProfile newModel, final ARAcademyProfile oldModel, final ARAcademyAuthSetProfileListener listener) throws ARAcademyException {
        return request(() -> {
            JSONObject account = auth();
            if (newModel == null) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_BAD_PARAMETER);
            }
            JSONObject profile = account.optJSONObject("profile");
            String email = profile.optString("email", null);
            try {
                newModel.writeTo(profile);
                // The e-mail is changed only through asyncAuthUpdateEmail.
                profile.put("email", email);
            } catch (JSONException e) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_BAD_REQUEST);
            }
            ARAcademyStore.writeAccount(account);
            listener.onAuthSetProfileResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK);
        }, listener::onAuthSetProfileResponse);
    }

    public int asyncAuthDeleteProfile(final ARAcademyProfile profile, final ARAcademyAuthDeleteProfileListener listener) throws ARAcademyException {
        return request(() -> {
            ARAcademyStore.deleteAccount(auth());
            mUser = null;
            listener.onAuthDeleteProfileResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK);
        }, listener::onAuthDeleteProfileResponse);
    }

    public int asyncAuthUpdateEmail(final ARAcademyEmail email, final ARAcademyAuthUpdateEmailListener listener) throws ARAcademyException {
        return request(() -> {
            JSONObject account = auth();
            JSONObject other = ARAcademyStore.accountByEmail(email.getEmail());
            if (!isEmail(email.getEmail())
                    || (other != null && !other.optString("username").equals(account.optString("username")))) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_BAD_REQUEST);
            }
            try {
                account.optJSONObject("profile").put("email", email.getEmail());
            } catch (JSONException e) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR);
            }
            ARAcademyStore.writeAccount(account);
            listener.onAuthUpdateEmailResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK, email);
        }, error -> listener.onAuthUpdateEmailResponse(error, null));
    }

    public int asyncAuthUpdateAvatar(final String picturePath, final ARAcademyAuthUpdateAvatarListener listener) throws ARAcademyException {
        return request(() -> {
            JSONObject account = auth();
            File picture = picturePath == null ? null : new File(picturePath);
            if (picture == null || !picture.isFile()) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_BAD_PARAMETER);
            }
            JSONObject profile = account.optJSONObject("profile");
            String name = account.optString("username") + "-" + ARAcademyStore.nextId("avatar") + ".jpg";
            try {
                ARAcademyStore.mediaDir().mkdirs();
                Files.copy(picture.toPath(), new File(ARAcademyStore.mediaDir(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                String old = profile.optString("avatar", "");
                if (!old.isEmpty()) {
                    new File(ARAcademyStore.mediaDir(), old).delete();
                }
                profile.put("avatar", name);
            } catch (IOException | JSONException e) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR);
            }
            ARAcademyStore.writeAccount(account);
            listener.onAuthUpdateAvatarResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK);
        }, listener::onAuthUpdateAvatarResponse);
    }

    public int asyncAuthPostRunToEmail(final int runId, final ARAcademyRun run, final ARAcademyAuthPostRunToEmailListener listener) throws ARAcademyException {
        return request(() -> {
            JSONObject account = auth();
            JSONObject stored = run(account, runId);
            String email = account.optJSONObject("profile").optString("email", "");
            if (!isEmail(email)) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_BAD_REQUEST);
            }
            ARAcademyStore.sendMail(email, "Your flight of " + stored.optString("date"),
                    "Flight time: " + stored.optInt("total_run_time") / 1000 + " s\r\nCrashes: "
                            + stored.optInt("crash") + "\r\n\r\n" + stored.toString());
            listener.onAuthPostRunToEmailResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK);
        }, listener::onAuthPostRunToEmailResponse);
    }

    public int asyncAuthGetPilot(final int profileId, final ARAcademyAuthGetPilotListener listener) throws ARAcademyException {
        return request(() -> {
            JSONObject self = auth();
            for (JSONObject account : ARAcademyStore.allAccounts()) {
                if (account.optInt("id") == profileId) {
                    listener.onAuthGetPilotResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK,
                            pilot(account, account.optInt("id") == self.optInt("id")));
                    return;
                }
            }
            throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_BAD_REQUEST);
        }, error -> listener.onAuthGetPilotResponse(error, null));
    }

    public int asyncAuthGetPilotByUsername(final String username, final ARAcademyAuthGetPilotByUsernameListener listener) throws ARAcademyException {
        return request(() -> {
            JSONObject self = auth();
            JSONObject account = ARAcademyStore.readAccount(username);
            if (account == null) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_BAD_REQUEST);
            }
            listener.onAuthGetPilotByUsernameResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK,
                    pilot(account, account.optInt("id") == self.optInt("id")));
        }, error -> listener.onAuthGetPilotByUsernameResponse(error, null));
    }

    public int asyncPostResetPassword(final ARAcademyResetPassword resetPassword, final ARAcademyPostResetPasswordListener listener) throws ARAcademyException {
        return request(() -> {
            JSONObject account = ARAcademyStore.accountByEmail(resetPassword.getEmail());
            if (account == null) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_BAD_REQUEST);
            }
            ARAcademyStore.sendMail(resetPassword.getEmail(), "Password reset",
                    "A password reset was asked for the account " + account.optString("username") + ".");
            listener.onPostResetPasswordResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK, resetPassword);
        }, error -> listener.onPostResetPasswordResponse(error, resetPassword));
    }

    public int asyncGetAllCountry(final ARAcademyGetAllCountryListener listener) throws ARAcademyException {
        return request(() -> listener.onGetAllCountryResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK, ARAcademyStore.countries()),
                error -> listener.onGetAllCountryResponse(error, null));
    }

    public int asyncAuthGetRuns(final ARAcademyAuthGetRunsListener listener) throws ARAcademyException {
        return request(() -> {
            ArrayList<ARAcademyRun> runs = new ArrayList<>();
            try {
                for (JSONObject run : ARAcademyStore.runs(auth().optString("username"))) {
                    runs.add(new ARAcademyRun(run));
                }
            } catch (JSONException e) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR);
            }
            listener.onAuthGetRunsResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK, runs);
        }, error -> listener.onAuthGetRunsResponse(error, null));
    }

    public int asyncAuthGetRunJsonDetails(final int runId, final ARAcademyAuthGetRunJsonDetailsListener listener) throws ARAcademyException {
        return request(() -> listener.onAuthGetRunJsonDetailsResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK, run(auth(), runId)),
                error -> listener.onAuthGetRunJsonDetailsResponse(error, null));
    }

    public int asyncAuthDeleteRun(final int runId, final ARAcademyRun summary, final ARAcademyAuthDeleteRunListener listener) throws ARAcademyException {
        return request(() -> {
            JSONObject account = auth();
            run(account, runId);
            ARAcademyStore.runFile(account.optString("username"), runId).delete();
            listener.onAuthDeleteRunResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK);
        }, listener::onAuthDeleteRunResponse);
    }

    public int asyncAuthPostRunsGradeVisible(final int runId, final ARAcademyRunGradeVisible gradeVisible, final ARAcademyAuthPostRunsGradeVisibleListener listener) throws ARAcademyException {
        return request(() -> {
            JSONObject account = auth();
            JSONObject run = run(account, runId);
            if (gradeVisible.getGrade() < 0 || gradeVisible.getGrade() > 5) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_BAD_REQUEST);
            }
            try {
                run.put("grade", gradeVisible.getGrade()).put("visible", gradeVisible.getVisible());
            } catch (JSONException e) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR);
            }
            ARAcademyStore.writeJson(ARAcademyStore.runFile(account.optString("username"), runId), run);
            listener.onAuthPostRunsGradeVisibleResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK, gradeVisible);
        }, error -> listener.onAuthPostRunsGradeVisibleResponse(error, null));
    }

    public int asyncAuthAddDrone(final ARAcademyDrone drone, final ARAcademyAuthAddDroneListener listener) throws ARAcademyException {
        return request(() -> {
            JSONObject account = auth();
            if (drone.getSerial() == null || drone.getSerial().isEmpty()) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_BAD_PARAMETER);
            }
            try {
                JSONObject drones = account.optJSONObject("drones");
                if (drones == null) {
                    drones = new JSONObject();
                    account.put("drones", drones);
                }
                drones.put(drone.getSerial(), new JSONObject().put("product_id", drone.getProductId())
                        .put("nickname", drone.getNickname()).put("device", drone.getDevice()));
            } catch (JSONException e) {
                throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR);
            }
            ARAcademyStore.writeAccount(account);
            listener.onAuthAddDroneResponse(ARACADEMY_ERROR_ENUM.ARACADEMY_OK, drone);
        }, error -> listener.onAuthAddDroneResponse(error, drone));
    }
}
