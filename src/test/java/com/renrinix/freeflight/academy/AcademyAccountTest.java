/*
 * Exercises the pilot account flows of the academy manager and the account manager against a local
 * academy folder from AcademyTestSupport, whose account JSON the tests read and rewrite to set up
 * or check what the server holds. Each test starts in setUp, which waits until the academy manager
 * has built its ARAcademyManager; most then call signIn, which stores credentials, connects and
 * waits for the profile. Requests answer through listener callbacks, so answer() and waitFor()
 * turn them into blocking steps. tearDown calls stopDevices after every test.
 */
package com.renrinix.freeflight.academy;

import static com.renrinix.freeflight.academy.AcademyTestSupport.PASSWORD;
import static com.renrinix.freeflight.academy.AcademyTestSupport.USER;
import static com.renrinix.freeflight.academy.AcademyTestSupport.newAcademy;
import static com.renrinix.freeflight.academy.AcademyTestSupport.readAccount;
import static com.renrinix.freeflight.academy.AcademyTestSupport.stopDevices;
import static com.renrinix.freeflight.academy.AcademyTestSupport.waitFor;
import static com.renrinix.freeflight.academy.AcademyTestSupport.writeAccount;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrinix.accounts.AccountsLoginActivity;
import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyPilot;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.myparrot.MyParrotLoginActivity;
import com.renrinix.freeflight.myparrot.MyParrotManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The pilot account jobs, as a new user does them: sign in, auto sign-in, profile and avatar,
 * edition, deletion and sign out; and the request rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AcademyAccountTest {

    /**
     * A fresh temporary root per test keeps edits to the academy's account file from reaching the
     * next test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Root of the academy data made by newAcademy; tests read and write its account JSON and its
     * media and accounts subfolders.
     */
    private File mAcademy;
    private Application mApp;
    private AcademyManager mAcademyManager;
    private MyParrotManager mMyParrotManager;

    @Before
    public void setUp() throws Exception {
        mAcademy = newAcademy(mFolder.getRoot());
        mApp = RuntimeEnvironment.getApplication();
        mAcademyManager = CoreManager.getInstance().getAcademyManager();
        mMyParrotManager = CoreManager.getInstance().getMyParrotManager();
        // The academy manager creates its ARAcademyManager asynchronously; connect or any request
        // issued before this point would find it null.
        waitFor(() -> mAcademyManager.getARAcademyManager() != null);
    }

    @After
    public void tearDown() {
        stopDevices();
    }

    /**
     * Signs in as a returning user: credentials are stored, connect is sent with an
     * EmptyRequestListener, and the method returns only once the profile is non-null, which is the
     * only sign of success it checks.
     */
    private void signIn() throws Exception {
        mAcademyManager.saveUserCredentials(USER, PASSWORD);
        mAcademyManager.connect(USER, PASSWORD, new AcademyManager.EmptyRequestListener<>(this));
        waitFor(() -> mAcademyManager.getProfile() != null);
    }

    /** Fills the stand-in sign-in page and gives back the intent it returns to the app with. */
    private Intent signInOnWebPage(Intent tab, String password) {
        AccountsLoginActivity page = Robolectric.buildActivity(AccountsLoginActivity.class, tab).setup().get();
        // The sign-in form has no view ids, so its parts are taken by position: child 0 the user
        // name, child 1 the password, child 2 the submit button.
        ViewGroup form = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(USER);
        ((EditText) form.getChildAt(1)).setText(password);
        form.getChildAt(2).performClick();
        // The page answers by starting an activity, recorded on the application's shadow; null
        // here means it started nothing, which the wrong-password test relies on.
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void signInThroughTheWebPage() throws Exception {
        ActivityController<MyParrotLoginActivity> login = Robolectric.buildActivity(MyParrotLoginActivity.class).setup();
        // Setting up the login activity opens the sign-in page, which appears as the next activity
        // started on the application.
        Intent tab = shadowOf(mApp).getNextStartedActivity();
        assertEquals("accounts.example", tab.getData().getHost());

        Intent back = signInOnWebPage(tab, PASSWORD);
        // The returning intent uses the app's own scheme, which is how it is routed back to the
        // login activity.
        assertEquals("com.renrinix.freeflight3", back.getData().getScheme());
        // newIntent delivers the callback through onNewIntent, as when the browser returns to the
        // already running login activity.
        login.newIntent(back);

        assertTrue(login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        assertTrue(mMyParrotManager.isConnectedToMyParrot());
        assertEquals("Ann Lee", mMyParrotManager.getPublicName());
        // The academy profile arrives after the account connection, so it is polled for rather
        // than checked at once.
        waitFor(() -> mAcademyManager.getProfile() != null);
        assertTrue(mMyParrotManager.isUserConnected());
        assertEquals("Ann", mAcademyManager.getProfile().getFirstName());
    }

    @Test
    public void storedPasswordStaysOutOfTheSignInAddress() throws Exception {
        mAcademyManager.saveUserCredentials(USER, PASSWORD);
        ActivityController<MyParrotLoginActivity> login = Robolectric.buildActivity(MyParrotLoginActivity.class).setup();
        Intent tab = shadowOf(mApp).getNextStartedActivity();
        // The whole URI string is searched, query included, so the password may appear in no part
        // of the sign-in address.
        assertFalse(tab.getData().toString().contains(PASSWORD));

        login.newIntent(signInOnWebPage(tab, PASSWORD));
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        assertTrue(mMyParrotManager.isConnectedToMyParrot());
    }

    @Test
    public void wrongPasswordIsRefusedAndClearsCredentials() throws Exception {
        Robolectric.buildActivity(MyParrotLoginActivity.class).setup();
        Intent tab = shadowOf(mApp).getNextStartedActivity();
        // A refused password makes the page start nothing, so no intent comes back to the app.
        assertNull(signInOnWebPage(tab, "wrong"));

        mAcademyManager.saveUserCredentials(USER, "wrong");
        // answer() yields the error enum when onError fires, so the comparison is against the
        // error itself.
        assertEquals(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_AUTHENTICATION,
                answer(l -> mAcademyManager.connect(USER, "wrong", l)));
        assertFalse(mAcademyManager.isUserConnected());
        // After the refusal the stored user name is cleared too, not only the connected flag.
        assertNull(mAcademyManager.getUsername());
    }

    @Test
    public void signsInByItselfWhenItStarts() throws Exception {
        mAcademyManager.saveUserCredentials(USER, PASSWORD);
        // Stopping, running the main looper for two seconds, then starting again acts like an app
        // restart with credentials already saved, which must sign in with no connect call from the
        // test.
        mAcademyManager.stop();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        mAcademyManager.start();
        waitFor(() -> mAcademyManager.getProfile() != null);
        assertTrue(mAcademyManager.getARAcademyManager().isConnected());
        assertEquals(USER, mAcademyManager.getARAcademyManager().GetUserName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsOwnProfileAndAvatar() throws Exception {
        // Writes a 200 by 200 red PNG into the academy's media folder and names it as the
        // profile's avatar before signIn, so the profile fetched at sign-in carries it.
        File media = new File(mAcademy, "media");
        media.mkdirs();
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(media, "ann.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONObject account = readAccount(mAcademy);
        account.getJSONObject("profile").put("avatar", "ann.png");
        writeAccount(mAcademy, account);
        signIn();

        // Only create() runs first, so the default drawable is captured before start and resume
        // begin the avatar load; the wait then ends when the image view holds a different
        // drawable.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).create();
        ProfileActivity activity = controller.get();
        final ImageView avatar = (ImageView) activity.findViewById(R.id.icon_avatar);
        final Drawable defaultAvatar = avatar.getDrawable();
        controller.start().resume();
        waitFor(() -> avatar.getDrawable() != defaultAvatar);
        // fetched over HTTP from the academy's media address, then kept in the cache
        assertArrayEquals(Files.readAllBytes(new File(media, "ann.png").toPath()),
                Files.readAllBytes(new File(mApp.getCacheDir(), "avatar.jpg").toPath()));
        // The name view joins first and last name from the profile into one string.
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());
        assertEquals("ann@example.org", ((TextView) activity.findViewById(R.id.text_email)).getText().toString());
    }

    /** Runs one request and gives back its result, or its error. */
    private Object answer(Consumer<AcademyManager.AcademyRequestListener> request) throws Exception {
        // The callback may come from another thread, so the answer goes through an
        // AtomicReference; the wait ends only on a non-null value, so each request used here must
        // answer with a non-null result or an error.
        final AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new AcademyManager.AcademyRequestListener<Object, Object>(this) {
            @Override
            public void onSuccess(Object result) {
                answer.set(result);
            }

            @Override
            public void onError(ARACADEMY_ERROR_ENUM e, Object extra) {
                answer.set(e);
            }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anotherPilotsAvatarLeavesTheOwnOne() throws Exception {
        File media = new File(mAcademy, "media");
        media.mkdirs();
        // Each file is named after its color int, for example Color.RED is 0xFFFF0000, which
        // prints as -65536, giving "-65536.png".
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            picture.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(new File(media, color + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        JSONObject account = readAccount(mAcademy);
        account.getJSONObject("profile").put("avatar", Color.RED + ".png");
        writeAccount(mAcademy, account);
        // Adds a second pilot's account file with a blue avatar and run_visibility set to true.
        Files.write(new File(mAcademy, "accounts/bob.json").toPath(), new JSONObject().put("password", "x")
                .put("profile", new JSONObject().put("avatar", Color.BLUE + ".png").put("run_visibility", true))
                .toString().getBytes(StandardCharsets.UTF_8));
        signIn();

        // The cast assumes success; an error enum here would fail the test with a
        // ClassCastException.
        ARAcademyPilot bob = (ARAcademyPilot) answer(l -> mAcademyManager.requestPilotByUsername("bob", l));
        Object bobAvatar = answer(l -> mAcademyManager.requestOtherUserAvatar(bob, l));
        // The other pilot's avatar must be blue while the own avatar, fetched afterwards, is still
        // red, so loading another pilot's picture does not replace the own one.
        assertEquals(Color.BLUE, ((RoundedBitmapDrawable) bobAvatar).getBitmap().getPixel(10, 10));
        Object own = answer(l -> mAcademyManager.requestAvatar(l));
        assertEquals(Color.RED, ((RoundedBitmapDrawable) own).getBitmap().getPixel(10, 10));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editsAndSavesTheProfile() throws Exception {
        signIn();
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_first_name)).setText("Anna");
        ((EditText) activity.findViewById(R.id.edit_email)).setText("not an e-mail");
        activity.findViewById(R.id.button_save).performClick();
        // An invalid e-mail stops the save and shows a dialog, so the test waits for it before
        // reading the message.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.profile_edit_invalid_email),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // the message reads against the dialog's background, drawn beside its short text
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The message view is android.R.id.message inside the dialog's decor view, and its
        // on-screen place is read in window coordinates.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        Bitmap drawn = Bitmap.createBitmap(dialog.getWidth(), dialog.getHeight(), Bitmap.Config.ARGB_8888);
        dialog.draw(new Canvas(drawn));
        int[] at = new int[2];
        message.getLocationInWindow(at);
        // The sample is two pixels left of the message's right edge at half its height; with a
        // short message that spot is background, not text.
        int background = drawn.getPixel(at[0] + message.getWidth() - 2, at[1] + message.getHeight() / 2);
        // Color.luminance gives 0 to 1, so the text and its background must differ by more than
        // half of that range to pass.
        assertTrue(Math.abs(Color.luminance(background) - Color.luminance(message.getCurrentTextColor())) > 0.5f);
        // The refused save must leave the first name on the server unchanged.
        assertEquals("Ann", readAccount(mAcademy).getJSONObject("profile").getString("first_name"));

        ((EditText) activity.findViewById(R.id.edit_email)).setText("anna@example.org");
        activity.findViewById(R.id.button_save).performClick();
        // Saving is asynchronous: the account file is polled until the new first name is there,
        // then the manager's cached profile is polled until it catches up.
        waitFor(() -> "Anna".equals(readAccount(mAcademy).getJSONObject("profile").optString("first_name")));
        assertEquals("anna@example.org", readAccount(mAcademy).getJSONObject("profile").getString("email"));
        waitFor(() -> "Anna".equals(mAcademyManager.getProfile().getFirstName()));
        assertEquals(activity.getString(R.string.profile_edit_registration_success),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void oldBirthDateIsSavedUnchanged() throws Exception {
        // A date before 1970 gives negative epoch milliseconds, so this checks that saving without
        // edits writes the same negative value back.
        long birth = new GregorianCalendar(1940, Calendar.MAY, 3).getTimeInMillis();
        JSONObject account = readAccount(mAcademy);
        account.getJSONObject("profile").put("birth_date", birth);
        writeAccount(mAcademy, account);
        signIn();
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        activity.findViewById(R.id.button_save).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(birth, readAccount(mAcademy).getJSONObject("profile").getLong("birth_date"));
    }

    @Test
    public void pickedPictureWithoutAPathLeavesTheEditionOpen() throws Exception {
        signIn();
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        activity.findViewById(R.id.icon_avatar).performClick();
        // Clicking the avatar starts a picker for a result; its data URI is the base the answer is
        // built on.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Registers a provider for the "media" authority whose query returns an empty cursor with
        // the asked columns, so the picked item resolves to no file path.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return new MatrixCursor(projection);
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // Appends "7" to the picker's URI as the picked item's id and delivers it as a successful
        // result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "7")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deletesTheAccount() throws Exception {
        signIn();
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        // The controller is a fragment found by tag; calling its dialog handler with the positive
        // button stands for confirming the delete dialog.
        ProfileEditController controller = (ProfileEditController) activity.getFragmentManager()
                .findFragmentByTag("ProfileEditController");
        controller.onDialogClick(ProfileEditController.REQUEST_DELETE, android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(activity::isFinishing);
        // RESULT_FIRST_USER, not RESULT_OK, is what the caller gets after a deletion.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        // The test expects readAccount to give null once the account file is gone.
        assertNull(readAccount(mAcademy));
        assertFalse(mAcademyManager.isUserConnected());
        // Deleting the academy account also disconnects the account manager.
        assertFalse(mMyParrotManager.isConnectedToMyParrot());
    }

    @Test
    public void signsOut() throws Exception {
        signIn();
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        activity.findViewById(R.id.button_sign_out).performClick();
        // Signing out is checked straight after the click with no wait, so it must take effect at
        // once.
        assertTrue(activity.isFinishing());
        assertFalse(mAcademyManager.isUserConnected());
        assertFalse(mAcademyManager.getARAcademyManager().isConnected());
        // The cached profile is dropped as well as both connected flags.
        assertNull(mAcademyManager.getProfile());
    }

    @Test
    public void requestsAnswerLaterUnderTheirId() throws Exception {
        final AtomicReference<ARACADEMY_ERROR_ENUM> error = new AtomicReference<>();
        // connect returns an id at once, before any answer, and that id is what isStillRunning
        // tracks.
        int id = mAcademyManager.connect(USER, PASSWORD, new AcademyManager.AcademyRequestListener<Object, Object>(this) {
            @Override
            public void onSuccess(Object result) {
                error.set(ARACADEMY_ERROR_ENUM.ARACADEMY_OK);
            }

            @Override
            public void onError(ARACADEMY_ERROR_ENUM e, Object extra) {
                error.set(e);
            }
        });
        // REQUEST_ID_ERROR is what connect would return had the request not been started.
        assertNotEquals(AcademyManager.REQUEST_ID_ERROR, id);
        assertTrue(mAcademyManager.isStillRunning(id));
        waitFor(() -> error.get() != null);
        assertEquals(ARACADEMY_ERROR_ENUM.ARACADEMY_OK, error.get());
        // Once the listener has been called the id no longer counts as running.
        assertFalse(mAcademyManager.isStillRunning(id));
    }

    @Test
    public void anyRequestRefusedForAuthenticationClearsCredentials() throws Exception {
        signIn();
        JSONObject account = readAccount(mAcademy);
        // Changing the stored password behind the signed-in session makes the server refuse its
        // next request.
        account.put("password", "changed elsewhere");
        writeAccount(mAcademy, account);

        assertEquals(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_AUTHENTICATION,
                answer(l -> mAcademyManager.requestPilot(l)));
        // A refusal on any request, not just connect, clears the credentials.
        assertFalse(mAcademyManager.isUserConnected());
        // The ARAcademyManager object itself survives the refusal, so later requests still have a
        // manager to go through.
        assertNotNull(mAcademyManager.getARAcademyManager());
    }
}
