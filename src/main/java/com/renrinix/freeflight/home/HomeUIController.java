/*
 * Drives the home screen: it looks up views from the activity window, wires their click handlers,
 * and redraws the drone status bar, remote-controller bar, tiles, checklist and drawer from
 * callbacks of the model store, device connector, gamepad manager, academy account, video decoder
 * and registration managers. The host activity must forward its lifecycle in the order start,
 * resume, pause, stop, destroy, plus saved state, activity results, back presses and gamepad
 * input. The context must be an AppCompatActivity, because fragment dialogs and
 * startActivityForResult calls cast it. Connection states and drawn values are cached in fields,
 * so each callback compares old with new before redrawing.
 */
package com.renrinix.freeflight.home;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.freeflight.BuildConfig;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.about.AboutActivity;
import com.renrinix.freeflight.academy.MyFlightsActivity;
import com.renrinix.freeflight.academy.ProfileActivity;
import com.renrinix.freeflight.authentication.ConnectActivity;
import com.renrinix.freeflight.core.BitmapCache;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.DeviceConnector;
import com.renrinix.freeflight.core.FollowMeManager;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.core.connection.ConnectionManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.core.registration.RegistrationManager;
import com.renrinix.freeflight.core.video.TextureViewSurfaceTextureDefaultListener;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.flightdirector.util.FlightDirectorManager;
import com.renrinix.freeflight.flightplan.FlightPlanFreeTrialActivity;
import com.renrinix.freeflight.flightplan.FlightPlanRegistrationManager;
import com.renrinix.freeflight.followme.FollowMeFreeTrialActivity;
import com.renrinix.freeflight.followme.FollowMeRegistrationManager;
import com.renrinix.freeflight.gallery.activity.GalleryActivity;
import com.renrinix.freeflight.gamepad.GamePad;
import com.renrinix.freeflight.gamepad.GamePadConfigurationActivity;
import com.renrinix.freeflight.gamepad.GamePadInfosActivity;
import com.renrinix.freeflight.gamepad.GamePadManager;
import com.renrinix.freeflight.gamepad.SkyControllerGamePad;
import com.renrinix.freeflight.gamepad.SkyControllerGrabableGamePad;
import com.renrinix.freeflight.gamepad.mapper.CommandMapper;
import com.renrinix.freeflight.gamepad.mapper.GamePadInputListener;
import com.renrinix.freeflight.gamepad.preferences.GamePadMapping;
import com.renrinix.freeflight.gamepad.preferences.GamePadMappingFactory;
import com.renrinix.freeflight.home.widget.WifiSignalView;
import com.renrinix.freeflight.infos.DroneInfosActivity;
import com.renrinix.freeflight.map.MapPreloadActivity;
import com.renrinix.freeflight.media.DroneMemoryInitializationInfoBuilder;
import com.renrinix.freeflight.media.MediaCountCompat;
import com.renrinix.freeflight.media.dronememory.DroneMemoryActivity;
import com.renrinix.freeflight.media.model.DroneMemoryInitializationInfo;
import com.renrinix.freeflight.myparrot.MyParrotLoginActivity;
import com.renrinix.freeflight.myparrot.MyParrotManager;
import com.renrinix.freeflight.notification.InAppNotification;
import com.renrinix.freeflight.notification.InAppNotificationManager;
import com.renrinix.freeflight.offer.OfferActivity;
import com.renrinix.freeflight.piloting.PilotingActivity;
import com.renrinix.freeflight.piloting.model.bebop.Accessory;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.bebop.ThermalCamState;
import com.renrinix.freeflight.piloting.model.dummy.DummyModel;
import com.renrinix.freeflight.piloting.model.rccontroller.RcControllerModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.widget.RoundedCornerLayout;
import com.renrinix.freeflight.thermal.CameraSwitchActivity;
import com.renrinix.freeflight.update.UpdateListActivity;
import com.renrinix.freeflight.update.UpdateSyncable;
import com.renrinix.freeflight.user.UserDrone;
import com.renrinix.freeflight.user.UserRemoteCtrl;
import com.renrinix.freeflight.util.FirmwareVersionChecker;
import com.renrinix.freeflight.util.PermissionChecker;
import com.renrinix.freeflight.util.SafeRes;
import com.renrinix.freeflight.util.WebUrlBuilder;
import com.renrinix.freeflight.util.ui.CustomTypefaceSpan;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;
import com.renrinix.freeflight.utils.ephemeris.EphemerisUploadManager;
import com.renrinix.freeflight.view.FixedRatioTextureView;
import com.renrinix.freeflight.view.NotificationBar;
import com.renrinix.freeflight.view.PieChart;
import com.renrinix.freeflight.view.UnclickableEditText;
import com.renrinix.freeflight.whatsnew.WhatsNewHistoryActivity;
import com.renrinix.freeflight.wifi.ARWifiHelper;
import com.renrinix.freeflight.wifi.DroneConnectionInfo;
import com.renrinix.freeflight.wifi.DroneConnectionInfoListSorter;
import com.renrinix.freeflight.wifi.SkyControllerWifiDeviceProvider;
import com.renrinix.freeflight.wifi.WifiDeviceProvider;
import com.renrinix.freeflight.wifi.WifiDeviceProviderListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements GamePadInputListener so a selected gamepad can drive the home UI; every input method
 * forwards to mNavigationMapper and returns false while no mapper exists.
 */
public class HomeUIController implements GamePadInputListener {

    /**
     * Shared-element name set on the drone name field, and the extra key that carries its text to
     * the drone info screen, so the name can animate across on API 21 and later.
     */
    public static final String TRANSITION_NAME = "DroneName";
    public static final String DRONE_NAME_EXTRA_KEY = "DroneNameText";

    private static final String DRONE_STORE_URL = "http://www.vendor.example/%s/buy/bebopdrone/";
    private static final String FREEFLIGHT_JUMPING_PACKAGE_NAME = "com.renrinix.freeflightjumping";
    private static final String FREEFLIGHT_MINIDRONE_PACKAGE_NAME = "com.renrinix.freeflight4mini";

    private static final String DRONE_SCHOOL_URL = "http://www.vendor.example/%s/drones-tutorial/bebop/";

    /**
     * Placeholder for the remote-controller text, shown when no gamepad is connected or when a
     * gamepad reports a negative battery level.
     */
    private static final String NO_DATA_DISPLAYED = "-";
    private static final String TWO_REMOTES_CTRL_COUNT = "2";
    /**
     * Badge text used once the unread flight count passes UNREAD_FLIGHT_COUNT_LIMIT; for example,
     * 150 unread flights show this text in the smaller long-text size, while 42 shows "42".
     */
    private static final String UNREAD_FLIGHT_COUNT_LARGE_TEXT = "+99";
    private static final String DIALOG_FRAGMENT_TAG = "DIALOG_FRAGMENT_TAG";
    /**
     * Bundle key for mWpa2Device, so the drone that is waiting for a password survives activity
     * recreation along with its restored dialog fragment.
     */
    private static final String SAVED_STATE_WPA2_DEVICE = "SAVED_STATE_WPA2_DEVICE";
    private static final String HOME_SHARED_PREFERENCES_NAME = "HomePref";
    /**
     * Boolean in the HomePref file. It reads as true when absent and is written false the first
     * time checkAppRedirection runs, so the redirection check happens on a single launch.
     */
    private static final String KEY_APP_REDIRECTION_DIALOG_TO_CHECK = "KEY_APP_REDIRECTION_DIALOG_TO_CHECK";

    /**
     * Free space below this many megabytes is shown in MB, otherwise in GB through the 1024
     * divisor; for example 50 MB free stays in megabytes, while 14336 MB free is shown as 14 GB.
     */
    private static final int MEGABYTE_LIMIT_DISPLAY = 100;
    private static final int MEGABYTE_TO_GIBABYTE_DIVISER = 1024;
    /**
     * Low-battery threshold in percent, inclusive: 20 counts as low and unchecks the matching
     * checklist item, 21 checks it. The drone, controller and tablet checks all share it.
     */
    private static final int BATTERY_LOW_LEVEL = 20;
    /**
     * Used-space percentages for the memory pie: above 75 it turns red and the memory area gets
     * the alert background, below 25 it turns green, and anything in between stays orange.
     */
    private static final int MEMORY_SPACE_HIGHT_LIMIT_PERCENTAGE = 75;
    private static final int MEMORY_SPACE_LOW_LIMIT_PERCENTAGE = 25;
    private static final int UNREAD_FLIGHT_COUNT_LIMIT = 99;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each must
     * stay distinct so the right follow-up screen opens.
     */
    private static final int REQUEST_FOLLOW_ME_START_TRIAL = 1;
    private static final int REQUEST_FLIGHT_PLAN_START_TRIAL = 2;
    private static final int REQUEST_ACADEMY_CONNECTION_FOR_MY_FLIGHTS = 3;
    private static final int REQUEST_ACADEMY_CONNECTION_FOR_PROFILE = 4;
    private static final int MEDIA_AVAILABLE_SNACK_BAR_DURATION_MS = 5000;
    /**
     * Interval in milliseconds between notification-bar rotations while the screen is resumed.
     */
    private static final int NOTIFICATION_UPDATE_DELAY = 5000;

    /**
     * Fractions written into the PercentRelativeLayout params of the cards: full size, or the
     * reduced width the second card takes when another card sits beside it.
     */
    private static final float DIMENSION_100_PERCENT = 1f;
    private static final float DIMENSION_65_PERCENT = 0.65f;

    @NonNull
    private final Context mContext;
    /**
     * Alert background colour shared by the drone bar, the memory area and the remote bar; on the
     * drone bar it is applied only while the drone is connected.
     */
    @ColorRes
    private final int STATUS_BAR_ALERT_COLOR = R.color.homepage_status_bar_alert_color;

    @NonNull
    private final ModelStore mModelStore;
    @NonNull
    private final DeviceConnector mDeviceConnector;
    @NonNull
    private final AcademyManager mAcademyManager;
    @NonNull
    private final MyParrotManager mMyParrotManager;
    @NonNull
    private final VideoStreamingController mVideoStreamingController;
    @NonNull
    private final Window mActivityWindow;
    @NonNull
    private final GamePadManager mGamePadManager;
    @NonNull
    private final BitmapCache mBitmapCache;
    @NonNull
    private final NavigationView mNavigationView;
    @NonNull
    private final TextView mNavigationFooterView;
    @NonNull
    private Toolbar mToolbar;
    @NonNull
    private final DrawerLayout mDrawer;
    @NonNull
    private final PermissionChecker mPermissionChecker;
    @NonNull
    private final EphemerisUploadManager mEphemerisUploadManager;
    @NonNull
    private final DroneConnectionInfoListSorter mDroneConnectionInfoListSorter;
    @NonNull
    private final InAppNotificationManager mInAppNotificationManager;
    private final FollowMeRegistrationManager mFollowMeRegistrationManager;
    private final FollowMeManager mFollowMeManager;
    private final FlightPlanRegistrationManager mFlightPlanRegistrationManager;

    @NonNull
    private final RoundedCornerLayout mStatusBar;
    @NonNull
    private final RelativeLayout mDroneInfoLayout;
    @NonNull
    private final LinearLayout mDroneStateInfoLayout;

    @NonNull
    private final LinearLayout mDroneDisconnectedLayout;
    @NonNull
    private final RelativeLayout mDroneConnectionLayout;
    @NonNull
    private final TextView mConnectingStatusTextView;
    @NonNull
    private final TextView mConnectTextView;
    @NonNull
    private final ImageView mDroneImageView;
    @NonNull
    private final WifiListView mWifiListView;
    @NonNull
    private final UnclickableEditText mDroneNameEditText;
    @NonNull
    private final TextView mDroneUpdateTextView;
    @NonNull
    private final RelativeLayout mDroneMemorySpaceLayout;
    @NonNull
    private final PieChart mDroneMemorySpaceImageView;
    @NonNull
    private final TextView mDroneMemorySpaceTextView;
    @NonNull
    private final TextView mUnreadMediaTextView;
    @NonNull
    private final ImageView mDroneLastPositionImage;
    @NonNull
    private final ImageView mDroneCalibrationImage;
    @NonNull
    private final ImageView mDroneBatteryImageView;
    @NonNull
    private final TextView mDroneBatteryTextView;
    @NonNull
    private final FrameLayout mDroneWifiSignalLayout;
    @NonNull
    private final WifiSignalView mDroneWifiSignalView;
    @NonNull
    private final NotificationBar mNotificationBar;

    @NonNull
    private final RoundedCornerLayout mGamePadStatusBar;
    @NonNull
    private final ImageView mRemoteCtrlImageView;
    @NonNull
    private final LinearLayout mRemoteCtrlLayout;
    @NonNull
    private final ImageView mRemoteCtrlCalibrationImageView;
    @NonNull
    private final TextView mRemoteCtrlUpdateTextView;
    @NonNull
    private final TextView mRemoteCtrlInfosTextView;

    @NonNull
    private final RoundedCornerLayout mFirstCard;
    @NonNull
    private final View mFirstCardBackgroundView;
    @NonNull
    private final TextView mFirstCardTextView;
    @NonNull
    private final ImageView mFirstCardImageView;
    @NonNull
    private final TextView mFirstCardInappSubtitle;

    @NonNull
    private final RoundedCornerLayout mSecondCard;
    @NonNull
    private final View mSecondCardBackgroundView;
    @NonNull
    private final TextView mSecondCardTextView;
    @NonNull
    private final ImageView mSecondCardImageView;

    @NonNull
    private final RoundedCornerLayout mThirdCard;
    @NonNull
    private final View mThirdCardBackgroundView;
    @NonNull
    private final TextView mThirdCardTextView;
    @NonNull
    private final TextView mThirdCardSubtitle;
    @NonNull
    private final ImageView mThirdCardImageView;
    @NonNull
    private final TextView mThirdCardInappSubtitle;

    /**
     * Extra cards and checklist boxes, shown or hidden together as the Wi‑Fi list closes or opens.
     * The checklist boxes also act as state, since the thermal piloting card reads two of them
     * before launching.
     */
    @Nullable
    private RoundedCornerLayout mGalleryCard;
    @Nullable
    private TextView mGalleryCardTextView;
    @Nullable
    private RoundedCornerLayout mPreloadCard;
    @Nullable
    private TextView mPreloadCardTextView;
    @Nullable
    private RoundedCornerLayout mCheckListCard;
    @Nullable
    private TextView mCheckListCardTextView;
    @Nullable
    private CheckBox mCheckBoxDroneConnected;
    @Nullable
    private CheckBox mCheckBoxFlirConnected;
    @Nullable
    private CheckBox mCheckBoxControllerConnected;
    @Nullable
    private CheckBox mCheckBoxDroneBattery;
    @Nullable
    private CheckBox mCheckBoxControllerBattery;
    @Nullable
    private CheckBox mCheckBoxTabletBattery;
    @Nullable
    private CheckBox mCheckBoxDroneGPS;
    @Nullable
    private RoundedCornerLayout mPilotingCard;
    @Nullable
    private TextView mPilotingCardTextView;
    @Nullable
    private RoundedCornerLayout mPilotingIrCard;
    @Nullable
    private TextView mPilotingIrCardTextView;

    @NonNull
    private final View mMyFlightsButton;
    @NonNull
    private final TextView mUnreadFlightTextView;
    /**
     * Created once and reused for each avatar request; it reaches the controller only through a
     * weak reference, so a pending request does not keep it alive.
     */
    @NonNull
    private final AcademyManager.AcademyRequestListener mAvatarRequestListener;
    @NonNull
    private final View mMyParrotHeaderView;
    @NonNull
    private final Button mMyParrotLoginButton;
    @NonNull
    private final View mMyParrotUserInfo;
    @NonNull
    private final TextView mMyParrotUsernameTextView;
    @NonNull
    private final ImageView mMyParrotAvatarImageView;
    /**
     * Circular default avatar; it is put back before every avatar request so a previous account's
     * picture is not left showing while the new one loads.
     */
    @NonNull
    private final RoundedBitmapDrawable mAcademyDefaultAvatar;
    /**
     * Wi‑Fi list listener given to the controller-backed provider; it is built with false, the
     * flag that marks lists as coming from the remote controller rather than the drone.
     */
    @NonNull
    private final WifiChangeListener mRemoteWifiChangeListener;
    /**
     * Non-null only while a controller model is known; onRemoteCtrlModelChange replaces it with a
     * new provider for each new model and drops it when the model goes away.
     */
    @Nullable
    private WifiDeviceProvider mWifiDeviceProvider;
    /**
     * Created on the constructing thread's looper; it is used only for the notification rotation,
     * so removing all its callbacks ends that loop.
     */
    @NonNull
    private final Handler mNotificationHandler;

    @Nullable
    private DroneModel mDroneModel;
    @Nullable
    private RcControllerModel mRcControllerModel;
    @Nullable
    private SkyControllerModel mSkyControllerModel;
    @Nullable
    private String mMassStoragePath;
    @Nullable
    private MediaCountCompat mMediaCountCompat;
    @Nullable
    private UserDrone mUserDrone;
    @Nullable
    private UserRemoteCtrl mUserRemoteCtrl;
    @Nullable
    private GamePad mGamePad;
    /**
     * Drone that is waiting for a password. It is set when a password dialog opens and cleared on
     * cancel, on drone connection or on dismissal; it is kept in the saved state.
     */
    @Nullable
    private DroneConnectionInfo mWpa2Device;
    /**
     * Weak so a dismissed fragment can be collected; read to dismiss the current dialog before
     * another is shown or when the controller state changes.
     */
    @Nullable
    private WeakReference<Wpa2DialogFragment> mCurrentDialog;
    /**
     * Texture view added to the second card while a stream is shown; null means no stream view
     * exists, which initVideoStream relies on to add at most one.
     */
    @Nullable
    private TextureView mVideoStreamingView;

    /**
     * True between pause and resume; it blocks password dialogs and badge updates while the
     * activity is not in front.
     */
    private boolean mPaused;
    private int mFlyingState = DroneModel.FLYING_STATE_UNKNOWN;
    /**
     * Last drawn values. They start at sentinels (-1 for sizes, RSSI and media count, UNKNOWN for
     * connector states) so the first real value always differs and redraws.
     */
    private int mTotalSizeInMByte = -1;
    private int mUsedSizeInMByte = -1;
    private short mRssi = -1;
    private int mUnreadMediaCount = -1;
    /**
     * Starts at 0, so a first report of zero unread flights leaves the badge as laid out.
     */
    private int mUnreadFlightCount = 0;
    private int mDeviceConnectorState = DeviceConnector.STATE_UNKNOWN;
    private int mRemoteCtrlConnectorState = DeviceConnector.STATE_UNKNOWN;
    /**
     * Last receiver state of the controller model; -1 makes the first read always redraw the
     * remote bar.
     */
    private int mRcReceiverState = -1;

    /**
     * Looks up every view, builds the circular default avatar, attaches listeners and applies
     * fonts, then registers with the model store, reattaches any password dialog left by
     * recreation, restores the pending drone and may show the redirection dialog. Click handlers
     * for the gallery, preload and piloting cards are set last. The three main cards start hidden
     * until a state update decides which apply.
     */
    public HomeUIController(@NonNull Context context, @Nullable Bundle savedInstanceState,
                            @NonNull Window activityWindow, @NonNull NavigationView navigationView,
                            @NonNull Toolbar toolbar, @NonNull DrawerLayout drawer,
                            @NonNull PermissionChecker permissionChecker) {
        mContext = context;
        CoreManager coreManager = CoreManager.getInstance();
        mModelStore = coreManager.getModelStore();
        mDeviceConnector = coreManager.getDeviceConnector();
        mAcademyManager = coreManager.getAcademyManager();
        mMyParrotManager = coreManager.getMyParrotManager();
        mVideoStreamingController = coreManager.getVideoStreamingController();
        mActivityWindow = activityWindow;
        mGamePadManager = coreManager.getGamePadManager();
        mBitmapCache = coreManager.getBitmapCache();

        // View.findViewById also matches the view itself, so this returns the passed view when it
        // carries that id.
        mNavigationView = (NavigationView) navigationView.findViewById(R.id.nav_view);
        mNavigationFooterView = (TextView) navigationView.findViewById(R.id.nav_view_app_version);
        mToolbar = toolbar;
        mDrawer = drawer;
        mPermissionChecker = permissionChecker;
        mEphemerisUploadManager = new EphemerisUploadManager(context);
        mDroneConnectionInfoListSorter = new DroneConnectionInfoListSorter();
        mInAppNotificationManager = new InAppNotificationManager(mContext, coreManager.getOfferManager(), coreManager.getAcademyManager());
        mFollowMeRegistrationManager = coreManager.getFollowMeRegistrationManager();
        mFollowMeManager = coreManager.getFollowMeManager();
        mFlightPlanRegistrationManager = coreManager.getFlightPlanRegistrationManager();

        TextView toolBarTitleTextView = (TextView) activityWindow.findViewById(R.id.text_toolbar_title);
        TextView toolBarTitleExtendedTextView = (TextView) activityWindow.findViewById(R.id.text_toolbar_title_ext);
        TextView notConnectedTextView = (TextView) activityWindow.findViewById(R.id.text_not_connected_status);

        mStatusBar = (RoundedCornerLayout) activityWindow.findViewById(R.id.root_drone_status_bar);
        mDroneInfoLayout = (RelativeLayout) activityWindow.findViewById(R.id.layout_drone_info);
        mDroneStateInfoLayout = (LinearLayout) activityWindow.findViewById(R.id.layout_drone_state_info);
        mDroneDisconnectedLayout = (LinearLayout) activityWindow.findViewById(R.id.layout_drone_disconnected);
        mDroneConnectionLayout = (RelativeLayout) activityWindow.findViewById(R.id.layout_drone_connection);
        mConnectingStatusTextView = (TextView) activityWindow.findViewById(R.id.text_connecting_status);
        mConnectTextView = (TextView) activityWindow.findViewById(R.id.text_connect_button);
        mDroneImageView = (ImageView) activityWindow.findViewById(R.id.image_drone);
        mWifiListView = (WifiListView) activityWindow.findViewById(R.id.view_discovery_list);
        mDroneNameEditText = (UnclickableEditText) activityWindow.findViewById(R.id.text_drone_name);
        mDroneUpdateTextView = (TextView) activityWindow.findViewById(R.id.text_drone_update);
        mDroneMemorySpaceLayout = (RelativeLayout) activityWindow.findViewById(R.id.layout_memory_space);
        mDroneMemorySpaceImageView = (PieChart) activityWindow.findViewById(R.id.image_memory_space);
        mDroneMemorySpaceTextView = (TextView) activityWindow.findViewById(R.id.text_memory_space);
        mUnreadMediaTextView = (TextView) activityWindow.findViewById(R.id.text_unread_media_count);
        mDroneLastPositionImage = (ImageView) activityWindow.findViewById(R.id.image_last_position);
        mDroneCalibrationImage = (ImageView) activityWindow.findViewById(R.id.image_calibration_warning);
        mDroneBatteryImageView = (ImageView) activityWindow.findViewById(R.id.image_drone_battery);
        mDroneBatteryTextView = (TextView) activityWindow.findViewById(R.id.text_battery);
        mDroneWifiSignalLayout = (FrameLayout) activityWindow.findViewById(R.id.layout_drone_wifi_signal);
        mDroneWifiSignalView = (WifiSignalView) activityWindow.findViewById(R.id.image_drone_wifi_signal);
        mNotificationBar = (NotificationBar) activityWindow.findViewById(R.id.layout_notification_bar);

        mGamePadStatusBar = (RoundedCornerLayout) activityWindow.findViewById(R.id.root_remote_ctrl_status_bar);
        mRemoteCtrlImageView = (ImageView) activityWindow.findViewById(R.id.image_remote);
        mRemoteCtrlLayout = (LinearLayout) activityWindow.findViewById(R.id.layout_remote);
        mRemoteCtrlCalibrationImageView = (ImageView) activityWindow.findViewById(R.id.image_remote_calibration);
        mRemoteCtrlUpdateTextView = (TextView) activityWindow.findViewById(R.id.text_remote_update);
        mRemoteCtrlInfosTextView = (TextView) activityWindow.findViewById(R.id.text_remote_infos);

        mFirstCard = (RoundedCornerLayout) activityWindow.findViewById(R.id.card_first);
        mFirstCardBackgroundView = activityWindow.findViewById(R.id.view_first_card_background);
        mFirstCardTextView = (TextView) activityWindow.findViewById(R.id.text_first_card_title);
        mFirstCardImageView = (ImageView) activityWindow.findViewById(R.id.image_first_card);
        mFirstCardInappSubtitle = (TextView) activityWindow.findViewById(R.id.text_first_card_inapp_subtitle);

        mSecondCard = (RoundedCornerLayout) activityWindow.findViewById(R.id.card_second);
        mSecondCardBackgroundView = activityWindow.findViewById(R.id.view_second_card_background);
        mSecondCardTextView = (TextView) activityWindow.findViewById(R.id.text_second_card_title);
        mSecondCardImageView = (ImageView) activityWindow.findViewById(R.id.image_second_card);

        mThirdCard = (RoundedCornerLayout) activityWindow.findViewById(R.id.card_third);
        mThirdCardBackgroundView = activityWindow.findViewById(R.id.view_third_card_background);
        mThirdCardTextView = (TextView) activityWindow.findViewById(R.id.text_third_card_title);
        mThirdCardSubtitle = (TextView) activityWindow.findViewById(R.id.text_third_card_subtitle);
        mThirdCardImageView = (ImageView) activityWindow.findViewById(R.id.image_third_card);
        mThirdCardInappSubtitle = (TextView) activityWindow.findViewById(R.id.text_third_card_inapp_subtitle);

        mGalleryCard = (RoundedCornerLayout) activityWindow.findViewById(R.id.card_gallery);
        mGalleryCardTextView = (TextView) activityWindow.findViewById(R.id.text_gallery_card_title);
        mPreloadCard = (RoundedCornerLayout) activityWindow.findViewById(R.id.card_preload);
        mPreloadCardTextView = (TextView) activityWindow.findViewById(R.id.text_preload_card_title);
        mCheckListCard = (RoundedCornerLayout) activityWindow.findViewById(R.id.card_checklist);
        mCheckListCardTextView = (TextView) activityWindow.findViewById(R.id.text_checklist_card_title);
        mCheckBoxDroneConnected = (CheckBox) activityWindow.findViewById(R.id.check_item_connected_drone);
        mCheckBoxFlirConnected = (CheckBox) activityWindow.findViewById(R.id.check_item_flir_camera_connected);
        mCheckBoxControllerConnected = (CheckBox) activityWindow.findViewById(R.id.check_item_controller_connected);
        mCheckBoxDroneBattery = (CheckBox) activityWindow.findViewById(R.id.check_item_drone_battery);
        mCheckBoxControllerBattery = (CheckBox) activityWindow.findViewById(R.id.check_item_controller_battery);
        mCheckBoxTabletBattery = (CheckBox) activityWindow.findViewById(R.id.check_item_tablet_battery);
        mCheckBoxDroneGPS = (CheckBox) activityWindow.findViewById(R.id.check_item_drone_gps);
        mPilotingCard = (RoundedCornerLayout) activityWindow.findViewById(R.id.card_piloting);
        mPilotingCardTextView = (TextView) activityWindow.findViewById(R.id.text_piloting_card_title);
        mPilotingIrCard = (RoundedCornerLayout) activityWindow.findViewById(R.id.card_piloting_ir);
        mPilotingIrCardTextView = (TextView) activityWindow.findViewById(R.id.text_piloting_ir_card_title);

        mMyFlightsButton = activityWindow.findViewById(R.id.button_toolbar_my_flights);
        mUnreadFlightTextView = (TextView) activityWindow.findViewById(R.id.text_unread_flight_count);

        mAvatarRequestListener = new AcademyListener(this);

        Resources resources = mContext.getResources();
        // The account header is the drawer's first header view; its login button and user-info
        // block swap visibility in updateMyParrotHeaderView.
        mMyParrotHeaderView = mNavigationView.getHeaderView(0);
        mMyParrotLoginButton =
                (Button) mMyParrotHeaderView.findViewById(R.id.button_my_parrot_login);
        mMyParrotUserInfo = mMyParrotHeaderView.findViewById(R.id.layout_my_parrot_user_info);
        mMyParrotUsernameTextView =
                (TextView) mMyParrotHeaderView.findViewById(R.id.text_my_parrot_header_username);
        mMyParrotAvatarImageView =
                (ImageView) mMyParrotHeaderView.findViewById(R.id.image_my_parrot_header_avatar);

        // The resource is decoded, cropped to a square of the avatar dimension, then given a
        // corner radius of half that dimension, which turns the drawable into a circle; for a 96
        // px size the radius is 48 px.
        Bitmap defaultAvatar = BitmapFactory.decodeResource(resources,
                R.drawable.aracademy_icn_profile_avatar_default);
        int bitmapSize = (int) resources.getDimension(R.dimen.profile_avatar_size);

        defaultAvatar = ThumbnailUtils.extractThumbnail(defaultAvatar, bitmapSize, bitmapSize);
        mAcademyDefaultAvatar = RoundedBitmapDrawableFactory.create(resources, defaultAvatar);
        mAcademyDefaultAvatar.setCornerRadius(resources.getDimension(R.dimen.profile_avatar_size) / 2f);
        mAcademyDefaultAvatar.setAntiAlias(true);
        mAcademyDefaultAvatar.setDither(true);
        mMyParrotAvatarImageView.setImageDrawable(mAcademyDefaultAvatar);
        mMyParrotLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login needs the network; without it a snackbar offers the Wi‑Fi settings and the
                // drawer stays open.
                if (mAcademyManager.isInternetAvailable()) {
                    mContext.startActivity(new Intent(mContext, MyParrotLoginActivity.class));
                    mDrawer.closeDrawer(GravityCompat.START);
                } else {
                    showConnectToInternetSnackbar();
                }
            }
        });
        mMyParrotUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline with no cached profile shows the snackbar. A connected user opens the
                // profile directly; otherwise login starts for a result, and onActivityResult
                // opens the profile on RESULT_OK. The drawer closes in both of those cases.
                if (mAcademyManager.getProfile() == null && !mAcademyManager.isInternetAvailable()) {
                    showConnectToInternetSnackbar();
                } else {
                    if (mAcademyManager.isUserConnected()) {
                        mContext.startActivity(new Intent(mContext, ProfileActivity.class));
                    } else {
                        ((AppCompatActivity) mContext).startActivityForResult(
                                new Intent(mContext, MyParrotLoginActivity.class),
                                REQUEST_ACADEMY_CONNECTION_FOR_PROFILE);
                    }

                    mDrawer.closeDrawer(GravityCompat.START);
                }
            }
        });

        mRemoteWifiChangeListener = new WifiChangeListener(false);
        mWifiDeviceProvider = null;

        mStatusBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStatusBarClicked();
            }
        });
        // Long press renames the drone only while it is connected; returning true consumes the
        // press, so the click handler that opens the info screen does not fire as well.
        mStatusBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean consumed = false;
                if (mDroneModel != null && mDroneModel.getConnectionState().isDroneConnected()) {
                    mDroneNameEditText.startEdition();
                    consumed = true;
                }
                return consumed;
            }
        });
        // Acts only when the typed text differs from the model's name: validate writes the new
        // name to the drone model, cancel puts the model's name back into the field. Unchanged
        // text is ignored for both actions.
        mDroneNameEditText.setOnActionListener(new UnclickableEditText.OnActionListener() {
            @Override
            public void onAction(int action) {
                if (mDroneModel != null) {
                    String newName = mDroneNameEditText.getText().toString();
                    String currentName = mDroneModel.getName();

                    if (!newName.equals(currentName)) {
                        if (action == UnclickableEditText.ACTION_VALIDATE) {
                            mDroneModel.setName(newName);
                        } else if (action == UnclickableEditText.ACTION_CANCEL) {
                            mDroneNameEditText.setText(currentName);
                        }
                    }
                }
            }
        });

        mDroneMemorySpaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDroneMemoryActivity();
            }
        });

        mMyFlightsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyFlightsClicked();
            }
        });

        mGamePadStatusBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGamePadStatusBarClicked();
            }
        });

        mFirstCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFirstCardClicked();
            }
        });
        mDroneConnectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleWifiSelectionClick();
            }
        });
        // Runs on each open or close. Opening with the controller connected starts loading and a
        // scan when a controller model exists, or disables swipe-to-refresh when it does not. The
        // extra cards hide while the list is open and reappear when it closes, and updateThirdCard
        // then switches the third card between INVISIBLE and VISIBLE.
        mWifiListView.setOnVisibilityChangeListener(new DeviceListView.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(boolean animated) {
                if (mWifiListView.isOpened()) {
                    if (mRemoteCtrlConnectorState == DeviceConnector.STATE_CONNECTED) {
                        if (mSkyControllerModel != null) {
                            mWifiListView.setSwipeToRefreshEnable(true);
                            mWifiListView.startLoading();
                            mWifiDeviceProvider.startScan();
                        } else {
                            mWifiListView.setSwipeToRefreshEnable(false);
                        }
                    }

                    mGalleryCard.setVisibility(View.GONE);
                    mPreloadCard.setVisibility(View.GONE);
                    mCheckListCard.setVisibility(View.GONE);
                    mPilotingCard.setVisibility(View.GONE);
                    mPilotingIrCard.setVisibility(View.GONE);
                } else {
                    mGalleryCard.setVisibility(View.VISIBLE);
                    mPreloadCard.setVisibility(View.VISIBLE);
                    mCheckListCard.setVisibility(View.VISIBLE);
                    mPilotingCard.setVisibility(View.VISIBLE);
                    mPilotingIrCard.setVisibility(View.VISIBLE);
                }
                updateThirdCard();
            }
        });
        // With a connected controller, the controller connects and asks for a password through the
        // dialog when needed; false is returned in that case. Otherwise the phone joins the
        // drone's network: the name is wrapped in double quotes, the form the platform Wi‑Fi
        // configuration uses for SSIDs, and the entry is marked as requested only if the request
        // was accepted.
        mWifiListView.setOnDeviceClickListener(new DeviceListView.OnDeviceClickListener<DroneConnectionInfo>() {
            @Override
            public boolean onDeviceClick(@NonNull final DroneConnectionInfo device) {
                boolean result = false;
                if (mSkyControllerModel != null && mSkyControllerModel.getConnectionState().isRemoteCtrlConnected()) {
                    mSkyControllerModel.connectToDrone(device, new SkyControllerModel.SecurityListener() {
                        @Override
                        public void onPasswordNeeded() {
                            createAskPasswordDialog(device, true);
                        }
                    });
                } else {
                    String ssid = ARWifiHelper.addDoubleQuotesToSsid(device.getName());
                    result = mDeviceConnector.connectToSsid(ssid);
                    if (result) {
                        device.setState(DroneConnectionInfo.STATE_CONNECTION_REQUESTED);
                    }
                }

                return result;
            }
        });
        // Forgetting follows the same split as connecting: the controller forgets the drone when
        // connected, otherwise the phone's saved network with the quoted SSID is removed.
        mWifiListView.setOnForgetDroneClickListener(new WifiListView.OnForgetDroneClickListener() {
            @Override
            public void onForgetDroneClick(@NonNull DroneConnectionInfo droneConnectionInfo) {
                if (mSkyControllerModel != null && mSkyControllerModel.getConnectionState().isRemoteCtrlConnected()) {
                    mSkyControllerModel.forgetDrone(droneConnectionInfo);
                } else {
                    String ssid = ARWifiHelper.addDoubleQuotesToSsid(droneConnectionInfo.getName());
                    mDeviceConnector.forgetNetwork(ssid);
                }
            }
        });
        // Refresh only asks the controller for a new list; the result comes back through
        // WifiChangeListener.onWifiListChanged.
        mWifiListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mRemoteCtrlConnectorState == DeviceConnector.STATE_CONNECTED && mSkyControllerModel != null) {
                    mSkyControllerModel.requestDroneList();
                }
            }
        });

        mSecondCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSecondCardClicked();
            }
        });

        mThirdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onThirdCardClicked();
            }
        });

        // Every selection closes the drawer and returns true, including ids not handled here.
        // Flight plan goes through the purchase check in startFlightPlanIfPossible, store and
        // school open their URLs in a browser, and the compatibility screen is started by class
        // name.
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                int id = menuItem.getItemId();

                if (id == R.id.nav_gallery) {
                    mContext.startActivity(GalleryActivity.getStartingIntent(mContext));
                } else if (id == R.id.nav_flight_plan) {
                    startFlightPlanIfPossible();
                } else if (id == R.id.nav_whats_new) {
                    mContext.startActivity(WhatsNewHistoryActivity.getStartingIntent(mContext));
                } else if (id == R.id.nav_school) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getDroneSchoolUrl())));
                } else if (id == R.id.nav_store) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getDroneStoreUrl())));
                } else if (id == R.id.nav_update) {
                    mContext.startActivity(UpdateListActivity.getStartingIntent(mContext));
                } else if (id == R.id.nav_map_preload) {
                    mContext.startActivity(new Intent(mContext, MapPreloadActivity.class));
                } else if (id == R.id.nav_about) {
                    mContext.startActivity(new Intent(mContext, AboutActivity.class));
                } else if (id == R.id.nav_compat) {
                    Intent intent = new Intent();
                    intent.setClassName(mContext, "com.renrinix.freeflight.thermal.CompatCheckActivity");
                    mContext.startActivity(intent);
                }

                mDrawer.closeDrawer(GravityCompat.START);
                return true;
            }
        });

        // Dismissing removes the notification and shows the next one. A media notification needs
        // write permission and is removed only after its intent was started, so a denied request
        // leaves it in the bar.
        mNotificationBar.setListener(new NotificationBar.NotificationBarListener() {
            @Override
            public void onDismissClicked(InAppNotification notification) {
                mInAppNotificationManager.removeNotification(notification);
                mNotificationBar.setNotification(mInAppNotificationManager.getNextNotification());
            }

            @Override
            public void onClick(final InAppNotification notification) {
                switch (notification.getType()) {
                    case OFFER:
                        mContext.startActivity(OfferActivity.getStartingIntent(mContext, notification.getId()));
                        break;
                    case MEDIA:
                        mPermissionChecker.checkAndAskPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                new int[]{R.string.permission_write_external_storage}, R.string.permission_write_external_storage_explanation,
                                new PermissionChecker.Listener() {
                                    @Override
                                    public void onPermissionsChanged(boolean allGranted, @Nullable Map<String, Boolean> permissionsDetail) {
                                        if (allGranted) {
                                            mContext.startActivity(notification.getIntent());
                                            mInAppNotificationManager.removeNotification(notification);
                                        }
                                    }
                                });
                        break;
                    case MY_PARROT:
                        mContext.startActivity(ConnectActivity.getStartingIntent(mContext));
                        break;
                }
            }
        });
        mNotificationHandler = new Handler();

        // The flight plan drawer entry is hidden at start, and the footer shows the build's
        // version name.
        mNavigationView.getMenu().findItem(R.id.nav_flight_plan).setVisible(false);
        mNavigationFooterView.setText(mContext.getString(R.string.app_version, BuildConfig.VERSION_NAME));

        ThemeTintDrawable.tintBackgroundColor(mUnreadMediaTextView, ContextCompat.getColor(mContext, R.color.red));
        ThemeTintDrawable.tintBackgroundColor(mUnreadFlightTextView, ContextCompat.getColor(mContext, R.color.unread_flight_background));

        applyFontToMenu();

        FontUtils.applyFont(mContext, toolBarTitleTextView);
        FontUtils.applyFont(mContext, toolBarTitleExtendedTextView);
        FontUtils.applyFont(mContext, notConnectedTextView);
        FontUtils.applyFont(mContext, mMyFlightsButton);
        FontUtils.applyFont(mContext, mUnreadFlightTextView);
        FontUtils.applyFont(mContext, mDroneDisconnectedLayout, 2);
        FontUtils.applyFont(mContext, mConnectingStatusTextView, 2);
        FontUtils.applyFont(mContext, mDroneNameEditText);
        FontUtils.applyFont(mContext, mDroneMemorySpaceTextView);
        FontUtils.applyFont(mContext, mUnreadMediaTextView);
        FontUtils.applyFont(mContext, mDroneBatteryTextView);
        FontUtils.applyFont(mContext, mFirstCardTextView, 3);
        FontUtils.applyFont(mContext, mFirstCardInappSubtitle);
        FontUtils.applyFont(mContext, mSecondCardTextView, 3);
        FontUtils.applyFont(mContext, mThirdCardTextView, 3);
        FontUtils.applyFont(mContext, mThirdCardSubtitle);
        FontUtils.applyFont(mContext, mThirdCardInappSubtitle);
        FontUtils.applyFont(mContext, mGalleryCardTextView, 3);
        FontUtils.applyFont(mContext, mPreloadCardTextView, 3);
        FontUtils.applyFont(mContext, mCheckListCardTextView, 3);
        FontUtils.applyFont(mContext, mPilotingCardTextView, 3);
        FontUtils.applyFont(mContext, mPilotingIrCardTextView, 3);

        FontUtils.applyFont(mContext, mMyParrotLoginButton);
        FontUtils.applyFont(mContext, mMyParrotUsernameTextView);
        FontUtils.applyFont(mContext, mDroneUpdateTextView);
        FontUtils.applyFont(mContext, mRemoteCtrlUpdateTextView);
        FontUtils.applyFont(mContext, mRemoteCtrlInfosTextView);
        FontUtils.applyFont(mContext, mNavigationFooterView);
        FontUtils.applyFont(mContext, mConnectTextView);

        // Cards stay hidden until a state update decides which apply. The store listeners are
        // added only after every view is looked up, because their callbacks redraw those views.
        mFirstCard.setVisibility(View.GONE);
        mSecondCard.setVisibility(View.GONE);
        mThirdCard.setVisibility(View.GONE);
        mModelStore.addListener(mModelStoreListener);
        mModelStore.addRemoteCtrlListener(mModelStoreListener);

        // A password dialog fragment left by recreation is found by tag and given the listener
        // again so its callbacks reach this controller; the weak reference lets it be dismissed
        // later.
        FragmentManager fragmentManager = ((AppCompatActivity) mContext).getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG);
        if (fragment != null) {
            Wpa2DialogFragment dialogFragment = (Wpa2DialogFragment) fragment;
            mCurrentDialog = new WeakReference<>(dialogFragment);
            dialogFragment.setListener(mWpa2DialogListener);
        }

        // Restores the drone that was waiting for a password, so a later auth failure for it still
        // counts as a retry.
        if (savedInstanceState != null) {
            mWpa2Device = savedInstanceState.getParcelable(SAVED_STATE_WPA2_DEVICE);
        }

        // May show the redirection dialog during construction, on the single launch allowed by the
        // preference flag.
        checkAppRedirection();

        mGalleryCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContext.startActivity(GalleryActivity.getStartingIntent(mContext));
            }
        });
        mPreloadCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContext.startActivity(new Intent(mContext, MapPreloadActivity.class));
            }
        });
        // Starts the thermal camera screen only for a connected drone of the model type that
        // carries accessories, and only while both the camera-accessory and controller checklist
        // boxes are checked; in every other case the tap does nothing.
        mPilotingIrCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDroneModel instanceof BebopModel) {
                    if (mDroneModel.getConnectionState().isDroneConnected()) {
                        if (mCheckBoxFlirConnected.isChecked() && mCheckBoxControllerConnected.isChecked()) {
                            Intent intent = new Intent();
                            intent.setClassName(mContext, "com.renrinix.freeflight.thermal.CameraSwitchActivity");
                            mContext.startActivity(intent);
                        }
                    }
                }
            }
        });
        // Opens piloting for a connected drone with NEW_TASK and CLEAR_TOP. For the model type
        // with thermal cameras it then also starts a switch activity for the first active camera;
        // the loop stops at that first match.
        mPilotingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDroneModel != null && mDroneModel.getConnectionState().isDroneConnected()) {
                    Intent intent = new Intent(mContext, PilotingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);

                    if (mDroneModel instanceof BebopModel) {
                        BebopModel bebopModel = (BebopModel) mDroneModel;

                        for (ThermalCamState cam : bebopModel.getThermalCamStateList()) {
                            if (cam.isActive()) {
                                intent = CameraSwitchActivity.getSwitchToFrontStartingIntent(mContext, cam.getId());
                                mContext.startActivity(intent);

                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Only a non-null pending drone is saved; a missing key on restore means nothing was waiting.
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (mWpa2Device != null) {
            outState.putParcelable(SAVED_STATE_WPA2_DEVICE, mWpa2Device);
        }
    }

    /**
     * Anything but RESULT_OK is ignored. After the follow-me trial screen an active flight plan
     * takes priority over follow-me. The two login results open the screen the user first asked
     * for.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_FOLLOW_ME_START_TRIAL:
                    if (mDroneModel != null && mDroneModel.isFlightPlanActive()) {
                        startPiloting(PilotingActivity.LAUNCH_FLIGHTPLAN);
                    } else {
                        startPiloting(PilotingActivity.LAUNCH_FOLLOW_ME);
                    }
                    break;

                case REQUEST_FLIGHT_PLAN_START_TRIAL:
                    startPiloting(PilotingActivity.LAUNCH_FLIGHTPLAN);
                    break;

                case REQUEST_ACADEMY_CONNECTION_FOR_MY_FLIGHTS:
                    mContext.startActivity(new Intent(mContext, MyFlightsActivity.class));
                    break;

                case REQUEST_ACADEMY_CONNECTION_FOR_PROFILE:
                    mContext.startActivity(new Intent(mContext, ProfileActivity.class));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Anchored on the navigation view; its action opens the system Wi‑Fi settings.
     */
    private void showConnectToInternetSnackbar() {
        Snackbar.make(mNavigationView, R.string.connect_to_internet, Snackbar.LENGTH_LONG)
                .setAction(R.string.settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContext.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }).show();
    }

    /**
     * Does nothing while paused. Otherwise records the device, dismisses a dialog that is still
     * attached, and shows a new fragment under the shared tag; firstTry false is passed by the
     * auth-failed handler after a rejected password.
     */
    private void createAskPasswordDialog(@NonNull DroneConnectionInfo device, boolean firstTry) {
        if (!mPaused) {
            mWpa2Device = device;
            if (mCurrentDialog != null && mCurrentDialog.get() != null
                    && mCurrentDialog.get().getDialog() != null) {
                mCurrentDialog.get().getDialog().dismiss();
            }
            Wpa2DialogFragment dialogFragment = Wpa2DialogFragment.newDialog(device, firstTry);
            dialogFragment.setListener(mWpa2DialogListener);
            mCurrentDialog = new WeakReference<>(dialogFragment);

            FragmentManager fragmentManager = ((AppCompatActivity) mContext).getSupportFragmentManager();
            dialogFragment.show(fragmentManager, DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * The flag is cleared before scanning, so the dialog is never considered again even when no
     * product is found. Positive Integer values in the device-controller preferences are read as
     * product IDs and sorted into two families; if several of one family exist, the last one
     * iterated wins. The dialog shows when either family was found.
     */
    private void checkAppRedirection() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(HOME_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean(KEY_APP_REDIRECTION_DIALOG_TO_CHECK, true)) {
            // Disable the app redirection for the next launch
            sharedPreferences.edit().putBoolean(KEY_APP_REDIRECTION_DIALOG_TO_CHECK, false).apply();

            // Check declared products to build the app redirection dialog
            SharedPreferences defaultSharedPreferences = mContext.getSharedPreferences("DEVICECONTROLLER_SHARED_PREFERENCES_KEY",
                    Context.MODE_PRIVATE);
            Map<String, ?> map = defaultSharedPreferences.getAll();
            if (map.size() > 0) {
                ARDISCOVERY_PRODUCT_ENUM jumpingProduct = null;
                ARDISCOVERY_PRODUCT_ENUM minidroneProduct = null;
                for (Object object : map.values()) {
                    if (object instanceof Integer) {
                        int productId = (Integer) object;
                        Log.d("FF4.Home", "checkAppRedirection: product  " + productId);
                        if (productId > 0) {
                            ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(productId);
                            Log.d("FF4.Home", "checkAppRedirection: product " + product);
                            switch (ARDiscoveryService.getProductFromProductID(productId)) {
                                case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
                                case ARDISCOVERY_PRODUCT_JS:
                                case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                                    jumpingProduct = product;
                                    break;
                                case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
                                case ARDISCOVERY_PRODUCT_MINIDRONE:
                                case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK:
                                case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
                                case ARDISCOVERY_PRODUCT_MINIDRONE_DELOS3:
                                case ARDISCOVERY_PRODUCT_MINIDRONE_WINGX:
                                    minidroneProduct = product;
                                    break;
                            }
                        }
                    }
                }

                // Display the app redirection dialog
                if (jumpingProduct != null || minidroneProduct != null) {
                    showAppRedirectionDialog(jumpingProduct, minidroneProduct);
                }
            }
        }
    }

    /**
     * The in-app drone list is used only with a connected remote controller; without one the
     * system Wi‑Fi settings open in a new task.
     */
    private void handleWifiSelectionClick() {
        if (mRemoteCtrlConnectorState == DeviceConnector.STATE_CONNECTED) {
            mWifiListView.switchVisibility(true);
        } else {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * With both families the generic title shows both buttons; with one, the other family's layout
     * is hidden and the title names that product. Button handlers are attached after show()
     * because they dismiss the returned dialog; the OK button only closes it.
     */
    private void showAppRedirectionDialog(@Nullable final ARDISCOVERY_PRODUCT_ENUM jumpingProduct,
                                          @Nullable final ARDISCOVERY_PRODUCT_ENUM minidroneProduct) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppCompatLightDialogStyle);
        ImageButton jumpingButton = null;
        ImageButton miniDroneButton = null;
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_app_redirection, null);
        FontUtils.applyFont(mContext, dialogView);
        builder.setView(dialogView);
        if (jumpingProduct != null && minidroneProduct != null) {
            builder.setTitle(R.string.to_control_your_drones_please_use);
            jumpingButton = (ImageButton) dialogView.findViewById(R.id.button_jumping);
            miniDroneButton = (ImageButton) dialogView.findViewById(R.id.button_minidrone);
        } else {
            ARDISCOVERY_PRODUCT_ENUM product;
            if (jumpingProduct != null) {
                product = jumpingProduct;
                dialogView.findViewById(R.id.layout_minidrone).setVisibility(View.GONE);
                jumpingButton = (ImageButton) dialogView.findViewById(R.id.button_jumping);
            } else {
                product = minidroneProduct;
                dialogView.findViewById(R.id.layout_jumping).setVisibility(View.GONE);
                miniDroneButton = (ImageButton) dialogView.findViewById(R.id.button_minidrone);
            }

            builder.setTitle(mContext.getString(R.string.to_control_your_drone_please_use, ARDiscoveryService.getProductName(product)));
        }

        builder.setCancelable(true)
                .setNeutralButton(R.string.ok, null);
        final AlertDialog dialog = builder.show();

        if (miniDroneButton != null) {
            miniDroneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAppRedirectionClick(FREEFLIGHT_MINIDRONE_PACKAGE_NAME);
                    dialog.dismiss();
                }
            });
        }

        if (jumpingButton != null) {
            jumpingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAppRedirectionClick(FREEFLIGHT_JUMPING_PACKAGE_NAME);
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Tries the store app's scheme first; when no activity handles it, the
     * ActivityNotFoundException falls back to the store's web page for the same package.
     */
    private void onAppRedirectionClick(@NonNull String packageName) {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ignored) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Both links are built by passing the format constant to WebUrlBuilder.buildUrl.
     */
    @NonNull
    private String getDroneStoreUrl() {
        return WebUrlBuilder.buildUrl(DRONE_STORE_URL);
    }

    @NonNull
    private String getDroneSchoolUrl() {
        return WebUrlBuilder.buildUrl(DRONE_SCHOOL_URL);
    }

    /**
     * Registers what must live while the screen is started: device connector, current drone and
     * its receiver model, blacklist broadcasts, gamepad selection and tablet battery.
     * Battery-changed is a sticky broadcast, so the tablet box is set as soon as registration
     * delivers the last value. stop undoes each of these and needs a prior start, because
     * unregisterReceiver throws for a receiver that is not registered.
     */
    public void start() {
        mDeviceConnector.registerListener(mDeviceConnectorListener);
        if (mDroneModel != null) {
            mDroneModel.addListener(mModelListener);

            mRcControllerModel = mDroneModel.getRcControllerModel();
            if (mRcControllerModel != null) {
                mRcControllerModel.addListener(mRcControllerModelListener);
            }
        }

        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(mBlacklistUpdatedReceiver,
                        new IntentFilter(UpdateSyncable.BLACKLIST_UPDATED_INTENT_FILTER));

        mGamePadManager.addSelectedGamePadListener(mSelectedGamePadListener);

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(mTabletBatteryMonitor, ifilter);
    }

    /**
     * Clears the paused flag first so the badge update below is allowed, then registers foreground
     * listeners and starts rotating notifications.
     */
    public void resume() {
        mPaused = false;
        mAcademyManager.registerListener(mAcademyListener);
        mVideoStreamingController.addListener(mVideoStreamingControllerListener);
        updateUnreadMediaCount();
        mFollowMeRegistrationManager.addListener(mFollowMeRegistrationListener);
        mFlightPlanRegistrationManager.addListener(mFlightPlanRegistrationListener);
        mInAppNotificationManager.init();

        startNotificationUpdate();
    }

    /**
     * Sets the paused flag, stops the media counter, removes the video view and ends the
     * notification loop, so nothing keeps drawing while hidden.
     */
    public void pause() {
        mFlightPlanRegistrationManager.removeListener(mFlightPlanRegistrationListener);
        mFollowMeRegistrationManager.removeListener(mFollowMeRegistrationListener);
        mAcademyManager.unregisterListener(mAcademyListener);
        mPaused = true;
        stopFwCompatInfoUpdate();
        mVideoStreamingController.removeListener(mVideoStreamingControllerListener);
        destroyVideoStream();
        stopNotificationUpdate();
    }

    /**
     * Clears the navigation mapper and drops the gamepad reference, so a gamepad reported later
     * counts as a change and gets its listener again.
     */
    public void stop() {
        mGamePadManager.removeSelectedGamePadListener(mSelectedGamePadListener);
        if (mNavigationMapper != null) {
            mNavigationMapper.clear();
        }
        if (mGamePad != null) {
            mGamePad.removeStateListener(mGamePadStateListener);
            mGamePad = null;
        }
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBlacklistUpdatedReceiver);
        if (mDroneModel != null) {
            mDroneModel.removeListener(mModelListener);
        }
        if (mRcControllerModel != null) {
            mRcControllerModel.removeListener(mRcControllerModelListener);
        }
        mDeviceConnector.unregisterListener(mDeviceConnectorListener);
        mEphemerisUploadManager.stop();
        mContext.unregisterReceiver(mTabletBatteryMonitor);
    }

    /**
     * Undoes what the constructor set up: model store listeners, the auth-failed listener, the
     * provider's list listener and the sorter's pending work, and removes every handler callback.
     */
    public void destroy() {
        mPermissionChecker.closePermissionRequestDialog();

        if (mSkyControllerModel != null) {
            mSkyControllerModel.removeAuthFailedListener(mSkyControllerAuthFailedListener);
        }
        mModelStore.removeListener(mModelStoreListener);
        mModelStore.removeRemoteCtrlListener(mModelStoreListener);

        if (mWifiDeviceProvider != null) {
            mWifiDeviceProvider.removeWifiListListener();
        }

        mDroneConnectionInfoListSorter.cancel();

        mNotificationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Handles the back button, depending on the state of the drawer |
     * WifiList.
     *
     * @return true if the back button was handled by us.
     */
    public boolean onBackPressed() {
        boolean hasBeenHandled = true;

        // Drawer first, then the open Wi‑Fi list, which is closed with animation.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (mWifiListView.isOpened()) {
            mWifiListView.switchVisibility(true);
        } else {
            hasBeenHandled = false;
        }

        return hasBeenHandled;
    }

    /**
     * Static and reaching the controller through the base class's weak reference, so a pending
     * avatar request does not keep it alive. onSuccess ignores a null drawable or a collected
     * controller; errors leave the default avatar in place.
     */
    private static class AcademyListener extends AcademyManager.AcademyRequestListener<HomeUIController, RoundedBitmapDrawable> {

        public AcademyListener(@NonNull HomeUIController homeUIController) {
            super(homeUIController);
        }

        @Override
        public void onSuccess(@Nullable RoundedBitmapDrawable roundedBitmapDrawable) {
            HomeUIController homeUIController = mWeakReference.get();
            if (homeUIController != null && roundedBitmapDrawable != null) {
                homeUIController.mMyParrotAvatarImageView.setImageDrawable(roundedBitmapDrawable);
            }
        }

        @Override
        public void onError(@NonNull ARACADEMY_ERROR_ENUM error, @Nullable Object o) {

        }
    }

    private class WifiChangeListener implements WifiDeviceProviderListener {

        private final boolean mFromDevice;

        /**
         * @param fromDevice If true, the listener is used by the drone wifi list
         * else it is used by the remote controller.
         */
        public WifiChangeListener(boolean fromDevice) {
            mFromDevice = fromDevice;
        }

        /**
         * Ignores changes while the list is closed. It reads the full list from the provider
         * rather than the argument, together with the provider's comparator and SSID merge
         * setting, the user's drone name and the source flag.
         */
        @Override
        public void onWifiListChanged(List<DroneConnectionInfo> wifiList) {
            if (mWifiListView.isOpened()) {
                mWifiListView.updateFromDroneInfoList(mWifiDeviceProvider.getWifiList(),
                        (mUserDrone != null ? mUserDrone.getName() : null),
                        mDroneConnectionInfoListSorter, mWifiDeviceProvider.getDroneComparator(),
                        mWifiDeviceProvider.mergeSsid(), mFromDevice);
            }
        }

    }

    /**
     * Tracks the single drone model and the single controller model published by the store; one
     * instance serves both interfaces.
     */
    private class ModelStoreListener implements ModelStore.Listener, ModelStore.RemoteCtrlListener {
        @Override
        public void onModelChange(@Nullable Model model) {
            // Only a different model is handled: listeners move from the old drone and receiver
            // model to the new ones, the cached flying state is reset, and the media notification
            // is checked. A null model clears the receiver model too. The third card is recomputed
            // after each change.
            if (mDroneModel != model) {
                if (mDroneModel != null) {
                    mDroneModel.removeListener(mModelListener);
                }
                if (mRcControllerModel != null) {
                    mRcControllerModel.removeListener(mRcControllerModelListener);
                }

                mFlyingState = DroneModel.FLYING_STATE_UNKNOWN;
                mDroneModel = (DroneModel) model;

                if (mDroneModel != null) {
                    mDroneModel.addListener(mModelListener);

                    mRcControllerModel = mDroneModel.getRcControllerModel();
                    if (mRcControllerModel != null) {
                        mRcControllerModel.addListener(mRcControllerModelListener);
                    }

                    showLastMediasTakenSnackbar();
                } else {
                    mRcControllerModel = null;
                }

                updateThirdCard();
            }
        }

        @Override
        public void onRemoteCtrlModelChange(@Nullable Model model) {
            // On a new controller model, an open list is closed, the old auth listener removed,
            // and a new provider built with the remote listener. A null model drops the provider.
            // Both status bars are redrawn on every call, even when the model is the same.
            if (mSkyControllerModel != model) {
                if (mSkyControllerModel != null) {
                    mSkyControllerModel.removeAuthFailedListener(mSkyControllerAuthFailedListener);

                    if (mWifiListView.isOpened()) {
                        mWifiListView.switchVisibility(true);
                    }
                }

                mSkyControllerModel = (SkyControllerModel) model;
                if (mSkyControllerModel != null) {
                    if (mWifiDeviceProvider != null) {
                        mWifiDeviceProvider.removeWifiListListener();
                    }

                    mWifiDeviceProvider = new SkyControllerWifiDeviceProvider(mSkyControllerModel);

                    mWifiDeviceProvider.setWifiListListener(mRemoteWifiChangeListener);

                    mSkyControllerModel.addAuthFailedListener(mSkyControllerAuthFailedListener);
                } else if (mWifiDeviceProvider != null) {
                    mWifiDeviceProvider.removeWifiListListener();
                    mWifiDeviceProvider = null;
                }
            }

            updateRemoteCtrlStatusBar();
            updateDroneStatusBar(mDroneModel, mDeviceConnectorState);
        }

    }

    /**
     * Redraws both bars, whose update badges and alerts come from FirmwareVersionChecker.
     */
    private final BroadcastReceiver mBlacklistUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDroneStatusBar(mDroneModel, mDeviceConnectorState);
            updateRemoteCtrlStatusBar();
        }
    };

    /**
     * Every follow-me registration event recomputes the third card, including its days-left
     * subtitle.
     */
    private final RegistrationManager.RegistrationListener mFollowMeRegistrationListener = new RegistrationManager.RegistrationListener() {

        @Override
        public void onRegistrationInformationChanged() {
            updateThirdCard();
        }

        @Override
        public void onPurchaseInformationChanged() {
            updateThirdCard();
        }

        @Override
        public void onPromotionStartEnded(int result) {
            updateThirdCard();
        }

        @Override
        public void onTrialStartEnded(int result) {
            updateThirdCard();
        }
    };

    /**
     * Every flight plan registration event recomputes only the first card's days-left subtitle.
     */
    private final RegistrationManager.RegistrationListener mFlightPlanRegistrationListener = new RegistrationManager.RegistrationListener() {

        @Override
        public void onRegistrationInformationChanged() {
            updateFirstCardSubTitle();
        }

        @Override
        public void onPurchaseInformationChanged() {
            updateFirstCardSubTitle();
        }

        @Override
        public void onPromotionStartEnded(int result) {
            updateFirstCardSubTitle();
        }

        @Override
        public void onTrialStartEnded(int result) {
            updateFirstCardSubTitle();
        }
    };

    /**
     * Turns level into a rounded percentage of scale: level 45 of scale 200 gives 23, checked; 40
     * of 200 gives 20, unchecked. A missing level or scale leaves the box unchanged.
     */
    private final BroadcastReceiver mTabletBatteryMonitor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                if (level != -1) {
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    if (scale != -1) {
                        level = Math.round((level / (float) scale) * 100f);
                        if (level <= BATTERY_LOW_LEVEL) {
                            mCheckBoxTabletBattery.setChecked(false);
                        } else {
                            mCheckBoxTabletBattery.setChecked(true);
                        }
                    }
                }
            }

    };

    /**
     * Connect passes the typed password to the controller; nothing happens without a controller
     * model. Cancel forgets both the pending drone and the dialog.
     */
    private final Wpa2DialogFragment.Listener mWpa2DialogListener = new Wpa2DialogFragment.Listener() {
        @Override
        public void onConnectToDrone(@NonNull DroneConnectionInfo device, @Nullable String password) {
            if (mSkyControllerModel != null) {
                mSkyControllerModel.connectToDrone(device, password);
            }
        }

        @Override
        public void onCancel() {
            mWpa2Device = null;
            mCurrentDialog = null;
        }
    };

    /**
     * Runs only for drones without the mass-storage content command, and only when the storage
     * path is known and differs from the last one counted, so repeated model changes do not
     * restart the count. The counter is built once; its result writes photo and video counts into
     * the current model and posts the badge update to the UI thread. If no initialization info can
     * be built, no counter exists and nothing is counted.
     */
    private void startFwCompatInfoUpdate(@NonNull DroneModel droneModel) {
        if (!droneModel.isMassStorageContentCmdSupported()) {
            String massStoragePath = droneModel.getMassStoragePath();
            if (massStoragePath != null && !massStoragePath.equals(mMassStoragePath)) {
                mMassStoragePath = massStoragePath;
                if (mMediaCountCompat == null) {
                    DroneMemoryInitializationInfo droneMemoryInitializationInfo = DroneMemoryInitializationInfoBuilder
                            .build(droneModel, null);
                    if (droneMemoryInitializationInfo != null) {
                        mMediaCountCompat = new MediaCountCompat(droneMemoryInitializationInfo,
                                new MediaCountCompat.Listener() {
                                    @Override
                                    public void onMediaListed(short photoCount, short videoCount) {
                                        if (mDroneModel != null) {
                                            mDroneModel.setPhotoCount(photoCount);
                                            mDroneModel.setVideoCount(videoCount);

                                            mDroneMemorySpaceTextView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateUnreadMediaCount();
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                }

                if (mMediaCountCompat != null) {
                    mMediaCountCompat.getMediaCountAsync(mMassStoragePath, mContext);
                }
            }
        }
    }

    /**
     * The counter is destroyed and dropped, and the path forgotten, so the next connection builds
     * a new one and counts again, even on the same path.
     */
    private void stopFwCompatInfoUpdate() {
        if (mMediaCountCompat != null) {
            mMediaCountCompat.destroy();
            mMediaCountCompat = null;
        }
        mMassStoragePath = null;
    }

    private final ModelStoreListener mModelStoreListener = new ModelStoreListener();

    /**
     * Sets the two connection checklist boxes from the connector states, then redraws both bars.
     */
    private void updateView(int deviceState, int remoteCtrlState) {
        if (remoteCtrlState == DeviceConnector.STATE_CONNECTED) {
            mCheckBoxControllerConnected.setChecked(true);
        } else {
            mCheckBoxControllerConnected.setChecked(false);
        }

        if (deviceState == DeviceConnector.STATE_CONNECTED) {
            mCheckBoxDroneConnected.setChecked(true);
        } else {
            mCheckBoxDroneConnected.setChecked(false);
        }

        updateDroneStatusBar(mDroneModel, deviceState);
        updateRemoteCtrlStatusBar();
    }

    /**
     * Checked only for a connected drone of that model type with at least one matching accessory;
     * the first match returns early, and any other case unchecks the box.
     */
    private void updateFlirStatus() {
        if (mDroneModel instanceof BebopModel && mDroneModel.getConnectionState().isDroneConnected()) {
            BebopModel bebopModel = (BebopModel) mDroneModel;

            Iterable<? extends Accessory> accessories = bebopModel.getAccessories();
            for (Accessory accessory : accessories) {
                if (accessory.isFlir()) {
                    mCheckBoxFlirConnected.setChecked(true);
                    return;
                }
            }
            mCheckBoxFlirConnected.setChecked(false);
        } else {
            mCheckBoxFlirConnected.setChecked(false);
        }
    }

    /**
     * Same inclusive 20 percent rule as the tablet check; a missing or disconnected drone unchecks
     * the box.
     */
    private void updateDroneBatteryStatus() {
        if (mDroneModel != null && mDroneModel.getConnectionState().isDroneConnected()) {
            int level = mDroneModel.getBatteryLevel();
            if (level <= BATTERY_LOW_LEVEL) {
                mCheckBoxDroneBattery.setChecked(false);
            } else {
                mCheckBoxDroneBattery.setChecked(true);
            }
        } else {
            mCheckBoxDroneBattery.setChecked(false);
        }
    }

    /**
     * Checked only while a connected drone reports a GPS fix.
     */
    private void updateDroneGPSStatus() {
        if (mDroneModel != null && mDroneModel.getConnectionState().isDroneConnected()) {
            if (mDroneModel.isGpsFixed()) {
                mCheckBoxDroneGPS.setChecked(true);
            } else {
                mCheckBoxDroneGPS.setChecked(false);
            }
        } else {
            mCheckBoxDroneGPS.setChecked(false);
        }
    }

    /**
     * Same 20 percent rule for the selected gamepad; no gamepad or a disconnected one unchecks the
     * box.
     */
    private void updateControllerBatteryStatus() {
        if (mGamePad != null && mGamePad.isConnected()) {
            int level = mGamePad.getBatteryLevel();
            if (level <= BATTERY_LOW_LEVEL) {
                mCheckBoxControllerBattery.setChecked(false);
            } else {
                mCheckBoxControllerBattery.setChecked(true);
            }
        } else {
            mCheckBoxControllerBattery.setChecked(false);
        }
    }

    /**
     * Every drone model change runs these in order: status details, media counter start or stop,
     * then the three checklist items.
     */
    private final Model.Listener mModelListener = new Model.Listener() {
        @Override
        public void onChange() {
            updateDroneInfo();
            updateFwCompatInfo();
            updateFlirStatus();
            updateDroneBatteryStatus();
            updateDroneGPSStatus();
        }
    };

    /**
     * Redraws the remote bar when the receiver state changed, and refreshes the drone-connected
     * box from the drone model's connection state.
     */
    private final Model.Listener mRcControllerModelListener = new Model.Listener() {
        @Override
        public void onChange() {
            updateRcController();
            if (mDroneModel.getConnectionState().isDroneConnected()) {
                mCheckBoxDroneConnected.setChecked(true);
            } else {
                mCheckBoxDroneConnected.setChecked(false);
            }
        }
    };

    /**
     * A ready decoder adds the stream view only while the drone is connected; initVideoStream
     * itself ignores a second call while a view exists.
     */
    private final VideoStreamingController.VideoStreamingControllerListener mVideoStreamingControllerListener = new
            VideoStreamingController.VideoStreamingControllerListener() {
                @Override
                public void onDecoderStateChange(boolean ready) {
                    Log.d("debug_stream", "onDecoderStateChange ready=" + ready + ", mDeviceConnectorState=" + mDeviceConnectorState);
                    if (ready && mDeviceConnectorState == DeviceConnector.STATE_CONNECTED) {
                        initVideoStream();
                    }
                }
            };

    /**
     * User drone and controller are always replaced; the rest runs only when a state changed. The
     * comparisons read the cached old states, so the cache is written only after them, and the
     * media notification check comes next because it reads the new state. updateView runs on every
     * call.
     */
    private final DeviceConnector.IListener mDeviceConnectorListener = new DeviceConnector.IListener() {

        @Override
        public void onStateChanged(int newDeviceState, @Nullable UserDrone newUserDrone,
                                   int newRemoteCtrlState, @Nullable UserRemoteCtrl newUserRemoteCtrl) {
            mUserDrone = newUserDrone;
            mUserRemoteCtrl = newUserRemoteCtrl;

            if ((mDeviceConnectorState != newDeviceState) || (mRemoteCtrlConnectorState != newRemoteCtrlState)) {
                boolean deviceStateChanged = mDeviceConnectorState != newDeviceState;
                // True only when the drone state itself has just moved to connected.
                boolean droneStateConnected = deviceStateChanged && (newDeviceState == DeviceConnector.STATE_CONNECTED);
                // An open list closes when the controller reaches connected, disconnected or none,
                // or when the drone has just connected.
                if (mWifiListView.isOpened()) {
                    boolean remoteStateChangedToShowDevice = (mRemoteCtrlConnectorState != newRemoteCtrlState)
                            && (newRemoteCtrlState == DeviceConnector.STATE_CONNECTED
                            || newRemoteCtrlState == DeviceConnector.STATE_DISCONNECTED
                            || newRemoteCtrlState == DeviceConnector.STATE_NONE);
                    if (remoteStateChangedToShowDevice || droneStateConnected) {
                        mWifiListView.switchVisibility(true);
                    }
                }

                // If the drone is connected, reset mWpa2Device
                if (mWpa2Device != null && droneStateConnected) {
                    mWpa2Device = null;
                }

                // Without a controller model, any controller state change dismisses the password
                // dialog and clears the pending drone.
                if (mRemoteCtrlConnectorState != newRemoteCtrlState && mSkyControllerModel == null) {
                    dismissWpa2Dialog();
                }

                // If the device state changes
                if (mDeviceConnectorState != newDeviceState) {
                    // If the drone is connected, start the ephemeris upload manager
                    if (newDeviceState == DeviceConnector.STATE_CONNECTED) {
                        // Ephemeris upload starts only for that drone model type with a discovery
                        // service, using its serial; any other new drone state stops it.
                        if (mDroneModel instanceof BebopModel && mDroneModel.getDiscoveryDeviceService() != null) {
                            mEphemerisUploadManager.start(mDroneModel.getProductSerial(), mDroneModel.getDiscoveryDeviceService());
                        }
                    } else {
                        mEphemerisUploadManager.stop();
                    }
                }

                mRemoteCtrlConnectorState = newRemoteCtrlState;
                mDeviceConnectorState = newDeviceState;

                showLastMediasTakenSnackbar();
            }

            updateView(newDeviceState, newRemoteCtrlState);
        }
    };

    /**
     * On a different gamepad the state listener moves over and a navigation mapping is built for
     * it, using the user drone's product or a fixed fallback product when none is known. The
     * BaseInputConnection on the content view gives the mapping a path to send key events into the
     * window. A null gamepad drops the mapper, so key and joystick events return false.
     */
    private final GamePadManager.SelectedGamePadListener mSelectedGamePadListener =
            new GamePadManager.SelectedGamePadListener() {
                @Override
                public void onGamePadChange(@Nullable GamePad activeGamePad) {
                    if (mGamePad != activeGamePad) {
                        if (mGamePad != null) {
                            // Disconnect
                            mGamePad.removeStateListener(mGamePadStateListener);
                        }
                        mGamePad = activeGamePad;
                        if (mGamePad != null) {
                            // New gamepad connected
                            mGamePad.addStateListener(mGamePadStateListener);

                            BaseInputConnection baseInputConnection = new BaseInputConnection(mActivityWindow.findViewById(android.R.id.content), true);

                            // init native ui navigation controller
                            final GamePadMapping navigationMapping = GamePadMappingFactory.create(
                                    mContext,
                                    mGamePad,
                                    mUserDrone != null ? mUserDrone.getProduct() : ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                                    0,
                                    0,
                                    2,
                                    null,
                                    null,
                                    null,
                                    baseInputConnection
                            );

                            mNavigationMapper = new CommandMapper(mContext, navigationMapping);
                            mGamePad.setMode(1);
                        } else {
                            mNavigationMapper = null;
                        }
                    }
                }
            };

    /**
     * Each gamepad state change redraws the remote bar and the controller battery box.
     */
    private final GamePad.StateListener mGamePadStateListener = new GamePad.StateListener() {
        @Override
        public void onChange(@NonNull GamePad gamePad) {
            updateRemoteCtrlStatusBar();
            updateControllerBatteryStatus();
        }
    };

    /**
     * Built per gamepad in the selection listener; null while none is selected.
     */
    @Nullable
    private CommandMapper mNavigationMapper;

    /**
     * Wraps each top-level title in a span with the app typeface over its whole length; the
     * inclusive flags extend the span to text inserted at either end.
     */
    private void applyFontToMenu() {
        Menu menu = mNavigationView.getMenu();
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem mi = menu.getItem(i);
            SpannableString styledTitle = new SpannableString(mi.getTitle());
            styledTitle.setSpan(
                    new CustomTypefaceSpan(
                            "",
                            FontUtils.TYPEFACE.getFont(mContext.getApplicationContext())),
                    0,
                    styledTitle.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mi.setTitle(styledTitle);
        }
    }

    /**
     * Hides the first card in every case and gives the third card the full height of its slot.
     */
    private void updateFirstCard() {
        mFirstCard.setVisibility(View.GONE);
        PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) mThirdCard.getLayoutParams();
        layoutParams.getPercentLayoutInfo().heightPercent = DIMENSION_100_PERCENT;
        mThirdCard.requestLayout();
    }

    /**
     * Days left show only for a drone with a CPU id, when flight plan is neither purchased nor
     * promoted, the trial is valid and days remain; for 3 days the plural gets 3 twice, as
     * quantity and as format argument. When hidden, the old text is left in place.
     */
    private void updateFirstCardSubTitle() {
        if (mDroneModel == null) {
            mFirstCardInappSubtitle.setVisibility(View.GONE);
        } else {
            String cpuId = mDroneModel.getCpuId();
            if (TextUtils.isEmpty(cpuId)) {
                mFirstCardInappSubtitle.setVisibility(View.GONE);
            } else {
                int visibility = View.GONE;
                String text = null;
                if (!mFlightPlanRegistrationManager.isPurchased() && !mFlightPlanRegistrationManager.isPromotionActivated() && mFlightPlanRegistrationManager.isTrialValid()) {
                    int trialRemainingTime = mFlightPlanRegistrationManager.getTrialRemainingTime();
                    if (trialRemainingTime > 0) {
                        visibility = View.VISIBLE;
                        text = SafeRes.getQuantityString(
                                mContext.getResources(),
                                R.plurals.days_left,
                                trialRemainingTime,
                                trialRemainingTime);
                    }
                }
                mFirstCardInappSubtitle.setVisibility(visibility);
                if (text != null) {
                    mFirstCardInappSubtitle.setText(text);
                }
            }
        }
    }

    /**
     * The third card needs follow-me to be available and supported and the drone to have a CPU id.
     * While the Wi‑Fi list is open it is INVISIBLE rather than GONE, keeping its space. The second
     * card width is recomputed on each branch because it depends on this card's visibility. The
     * subtitle follows the same days-left rule as the first card, using follow-me registration.
     */
    private void updateThirdCard() {
        if (mDroneModel == null) {
            mThirdCard.setVisibility(View.GONE);
            updateSecondCardWidth();
        } else {
            String cpuId = mDroneModel.getCpuId();
            if (mFollowMeManager.isFollowMeAvailable() && mDroneModel.isFollowMeSupported() && !TextUtils.isEmpty(cpuId)) {
                if (mWifiListView.isOpened()) {
                    mThirdCard.setVisibility(View.INVISIBLE);
                } else {
                    mThirdCard.setVisibility(View.VISIBLE);
                }
                updateSecondCardWidth();
                int visibility = View.GONE;
                String text = null;
                if (!mFollowMeRegistrationManager.isPurchased() && !mFollowMeRegistrationManager.isPromotionActivated() && mFollowMeRegistrationManager.isTrialValid()) {
                    int trialRemainingTime = mFollowMeRegistrationManager.getTrialRemainingTime();
                    if (trialRemainingTime > 0) {
                        visibility = View.VISIBLE;
                        text = SafeRes.getQuantityString(
                                mContext.getResources(),
                                R.plurals.days_left,
                                trialRemainingTime,
                                trialRemainingTime);
                    }
                }
                mThirdCardInappSubtitle.setVisibility(visibility);
                if (text != null) {
                    mThirdCardInappSubtitle.setText(text);
                }
            } else {
                mThirdCard.setVisibility(View.GONE);
                updateSecondCardWidth();
            }
        }
    }

    /**
     * Full width only when the first and third cards are both GONE; INVISIBLE still counts as
     * present. For example, a hidden first card beside a visible third card gives 0.65.
     */
    private void updateSecondCardWidth() {
        PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) mSecondCard.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = layoutParams.getPercentLayoutInfo();
        percentLayoutInfo.widthPercent = mFirstCard.getVisibility() == View.GONE && mThirdCard.getVisibility() == View.GONE ? DIMENSION_100_PERCENT : DIMENSION_65_PERCENT;
        mSecondCard.requestLayout();
    }

    /**
     * Piloting layout: no stream, the start icon and cached background on the second card,
     * follow-me texts and icon on the third.
     */
    private void showPilotingTiles() {
        updateFirstCard();
        destroyVideoStream();
        mSecondCardImageView.setImageResource(R.drawable.ic_start);
        mBitmapCache.loadBitmap(R.drawable.splash_bg, mSecondCardBackgroundView);

        mSecondCardBackgroundView.setVisibility(View.VISIBLE);

        updateThirdCard();
        mThirdCardTextView.setText(R.string.follow_me_title_full);
        mThirdCardSubtitle.setText(R.string.follow_me_subtitle);
        mThirdCardImageView.setImageResource(R.drawable.icn_followme_small);
    }

    /**
     * Sets the store texts and background on the first card, then hides the first and third cards;
     * the second card shows the learn icon over the cached background with no stream.
     */
    private void showDiscoveringTiles() {
        mFirstCardTextView.setText(R.string.buy_a_drone);
        mFirstCardImageView.setImageResource(R.drawable.store);
        mBitmapCache.loadBitmap(R.drawable.welcome_buy, mFirstCardBackgroundView);
        mFirstCardInappSubtitle.setVisibility(View.GONE);

        destroyVideoStream();
        mSecondCardImageView.setImageResource(R.drawable.learn);
        mSecondCardBackgroundView.setVisibility(View.VISIBLE);

        mThirdCard.setVisibility(View.GONE);
        mFirstCard.setVisibility(View.GONE);

        mBitmapCache.loadBitmap(R.drawable.splash_bg, mSecondCardBackgroundView);
    }

    /**
     * Stream layout: the second card's background is cleared and hidden so the stream view shows,
     * and the follow-me texts go on the third card.
     */
    private void showVideoStreaming() {
        updateFirstCard();
        mSecondCardImageView.setImageResource(R.drawable.ic_start);
        mSecondCardBackgroundView.setBackground(null);
        mSecondCardBackgroundView.setVisibility(View.GONE);
        initVideoStream();
        updateThirdCard();
        mThirdCardTextView.setText(R.string.follow_me_title_full);
        mThirdCardSubtitle.setText(R.string.follow_me_subtitle);
        mThirdCardImageView.setImageResource(R.drawable.icn_followme_small);
    }

    /**
     * Clears the alert and calibration icon first so old warnings vanish. For a real, non-dummy
     * model it sets the alert on mandatory update or missing calibration, the update badge, the
     * calibration icon and the last-position icon. Editing is cancelled when not connected.
     * Visibility is set per state, then the name and colour; connected also fills battery, memory
     * and RSSI. UNKNOWN only resets visibility.
     */
    private void updateDroneStatusBar(@Nullable DroneModel model, int deviceState) {
        setDroneStatusAlert(false);
        mDroneCalibrationImage.setVisibility(View.GONE);

        if (model != null && !(model instanceof DummyModel)) {
            boolean updateRequired = FirmwareVersionChecker.shouldUpdateProduct(mContext, model.getProduct(),
                    model.getSoftwareVersion());
            boolean updateMandatory = FirmwareVersionChecker.isProductUpdateMandatory(mContext, model.getProduct(),
                    model.getSoftwareVersion());
            boolean calibrated = model.getCalibrationState().isDroneCalibrated();
            setDroneStatusAlert(updateMandatory || !calibrated);

            changeUpdateInfoDisplay(mDroneUpdateTextView, updateRequired, updateMandatory);

            if (!calibrated) {
                mDroneCalibrationImage.setVisibility(View.VISIBLE);
            }

            mDroneLastPositionImage.setVisibility(model.isLocationWithGpsFixed() ? View.VISIBLE : View.GONE);
        }

        updateFwCompatInfo();

        if (deviceState != DeviceConnector.STATE_CONNECTED) {
            mDroneNameEditText.cancelEdition();
        }

        updateInfoVisibility(deviceState);

        switch (deviceState) {
            case DeviceConnector.STATE_NONE:
                // No drone: the connect prompt in caps and green; type -1 reaches the default
                // branch and hides the image.
                updateDroneDefaultInfo(-1, mContext.getString(R.string.connect_to_drone), true,
                        R.color.green);
                break;

            case DeviceConnector.STATE_CONNECTING:
                if (model != null) {
                    updateDroneDefaultInfo(model.getType(),
                            model.getName(), false,
                            R.color.home_status_bar_dark_grey_text);
                }
                mConnectingStatusTextView.setVisibility(View.VISIBLE);
                break;

            case DeviceConnector.STATE_DISCONNECTED:
                if (model != null) {
                    updateDroneDefaultInfo(model.getType(), model.getName(), false,
                            R.color.home_status_bar_dark_grey_text);
                }
                break;

            case DeviceConnector.STATE_CONNECTED:
                if (model != null) {
                    updateDroneDefaultInfo(model.getType(), model.getName(), false,
                            R.color.white);
                }
                updateDroneInfo();
                break;
        }
    }

    /**
     * Types 1 and 4 share one image; any unlisted type hides the image view.
     */
    private void updateDroneDefaultInfo(int type, @NonNull String name, boolean isCaps, @ColorRes int nameColor) {
        mDroneNameEditText.setText(name);
        mDroneNameEditText.setAllCaps(isCaps);
        mDroneNameEditText.setTextColor(ContextCompat.getColor(mContext, nameColor));
        mDroneImageView.setVisibility(View.VISIBLE);

        switch (type) {
            case 0:
                mDroneImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_small_bebop));
                break;

            case 1:
            case 4:
                mDroneImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_small_bebop2));
                break;

            case 3:
                mDroneImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_small_disco));
                break;

            case 2:
                mDroneImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_small_bluegrass));
                break;

            default:
                mDroneImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills battery, memory and RSSI from the model, then checks the media notification and unread
     * badge even when there is no model.
     */
    private void updateDroneInfo() {
        if (mDroneModel != null) {
            int batteryLevel = mDroneModel.getBatteryLevel();

            boolean isVeryLowRange = batteryLevel <= BATTERY_LOW_LEVEL;

            if (isVeryLowRange) {
                mCheckBoxDroneBattery.setChecked(false);
            } else {
                mCheckBoxDroneBattery.setChecked(true);
            }

            mDroneBatteryTextView.setText(String.format("%d %%", batteryLevel));

            // The update and calibration alerts of the status bar hold as well.
            setDroneStatusAlert(isVeryLowRange
                    || FirmwareVersionChecker.isProductUpdateMandatory(mContext, mDroneModel.getProduct(), mDroneModel.getSoftwareVersion())
                    || !mDroneModel.getCalibrationState().isDroneCalibrated());
            Drawable icon = ContextCompat.getDrawable(mContext, isVeryLowRange ? R.drawable.ic_empty_battery : R.drawable.ic_battery);
            mDroneBatteryImageView.setImageDrawable(icon);

            int memorySizeInMByte = mDroneModel.getMemorySizeInMByte();
            int memoryUsedSizeInMByte = mDroneModel.getUsedMemorySizeInMByte();
            updateStorageSizeInfo(memorySizeInMByte, memoryUsedSizeInMByte);

            short rssi = mDroneModel.getRssi();
            updateRssiLevel(rssi);
        }

        showLastMediasTakenSnackbar();
        updateUnreadMediaCount();
    }

    /**
     * Skips when neither value changed, or when total is not positive, so the division below never
     * sees 0. Free space is clamped at 0. Example: total 1000, used 800 gives 200 MB free, shown
     * as 200/1024 ≈ 0.2 GB in float format; 800*100/1000 = 80, above 75, so a red pie and the
     * alert background. Exactly 1024 MB free gives value 1, which takes the integer format.
     */
    private void updateStorageSizeInfo(int totalInMByte, int usedInMByte) {
        if (totalInMByte != mTotalSizeInMByte || usedInMByte != mUsedSizeInMByte) {
            if (totalInMByte > 0) {
                mTotalSizeInMByte = totalInMByte;
                mUsedSizeInMByte = usedInMByte;

                float free = totalInMByte - usedInMByte < 0 ? 0 : totalInMByte - usedInMByte;
                boolean useMegaByte = free < MEGABYTE_LIMIT_DISPLAY;

                int sizeTextResId = useMegaByte ? R.string.media_megabyte : R.string.media_gigabyte;
                float value = useMegaByte ? free : free / MEGABYTE_TO_GIBABYTE_DIVISER;
                int sizeFormatResId = useMegaByte || value == 1 ? R.string.media_remaining_size_int : R.string.media_remaining_size_float;
                float[] data = new float[]{usedInMByte, free};

                int usedColorResId = R.color.media_memory_used_orange;
                int backgroundColorResId = android.R.color.transparent;
                if (usedInMByte * 100 / totalInMByte > MEMORY_SPACE_HIGHT_LIMIT_PERCENTAGE) {
                    usedColorResId = R.color.media_memory_used_red;
                    backgroundColorResId = STATUS_BAR_ALERT_COLOR;
                } else if (usedInMByte * 100 / totalInMByte < MEMORY_SPACE_LOW_LIMIT_PERCENTAGE) {
                    usedColorResId = R.color.media_memory_used_green;
                }

                int usedColor = ContextCompat.getColor(mContext, usedColorResId);
                int unusedColor = ContextCompat.getColor(mContext, R.color.media_memory_non_used);
                int[] colors = new int[]{usedColor, unusedColor};

                mDroneMemorySpaceLayout.setBackgroundColor(ContextCompat.getColor(mContext, backgroundColorResId));
                mDroneMemorySpaceImageView.setData(data, colors);
                mDroneMemorySpaceTextView.setText(mContext.getString(sizeFormatResId, value,
                        mContext.getString(sizeTextResId)));
            }
        }
    }

    /**
     * Forwards to the signal view only when the value differs from the last one drawn.
     */
    private void updateRssiLevel(short rssi) {
        if (rssi != mRssi) {
            mRssi = rssi;
            mDroneWifiSignalView.updateRssiLevel(rssi);
        }
    }

    /**
     * Shows a badge reading 1 when an update is required, tinted red when it is mandatory and in
     * the unread-flight colour otherwise; no update hides it.
     */
    private void changeUpdateInfoDisplay(@NonNull TextView view, boolean updateRequired,
                                         boolean updateMandatory) {
        if (updateRequired) {
            view.setText("1");
            ThemeTintDrawable.tintBackgroundColor(view,
                    ContextCompat.getColor(mContext, updateMandatory
                            ? R.color.red
                            : R.color.unread_flight_background));
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Hides everything, then shows per state; the connection layout stays visible except while
     * connecting. Unlisted states end with only that layout visible. The connect text and Wi‑Fi
     * signal need the controller connected as well.
     */
    private void updateInfoVisibility(int deviceState) {
        mDroneDisconnectedLayout.setVisibility(View.GONE);
        mDroneMemorySpaceLayout.setVisibility(View.GONE);
        mDroneStateInfoLayout.setVisibility(View.GONE);
        mConnectTextView.setVisibility(View.GONE);
        mDroneWifiSignalLayout.setVisibility(View.GONE);
        mConnectingStatusTextView.setVisibility(View.GONE);
        mDroneConnectionLayout.setVisibility(View.VISIBLE);

        switch (deviceState) {
            case DeviceConnector.STATE_NONE:
            case DeviceConnector.STATE_DISCONNECTED:
                if (mRemoteCtrlConnectorState == DeviceConnector.STATE_CONNECTED) {
                    mConnectTextView.setVisibility(View.VISIBLE);
                }

                mDroneDisconnectedLayout.setVisibility(View.VISIBLE);
                break;

            case DeviceConnector.STATE_CONNECTING:
                mConnectingStatusTextView.setVisibility(View.VISIBLE);
                mDroneConnectionLayout.setVisibility(View.GONE);
                break;

            case DeviceConnector.STATE_CONNECTED:
                mDroneMemorySpaceLayout.setVisibility(View.VISIBLE);
                mDroneStateInfoLayout.setVisibility(View.VISIBLE);

                if (mRemoteCtrlConnectorState == DeviceConnector.STATE_CONNECTED) {
                    mDroneWifiSignalLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * The alert colour applies only when the model's connection state equals drone-connected; with
     * displayAlert false the short-circuit leaves the model unread, so a null model is not touched
     * there.
     */
    private void setDroneStatusAlert(boolean displayAlert) {
        mDroneInfoLayout.setBackgroundColor(ContextCompat.getColor(mContext, (displayAlert
                && mDroneModel.getConnectionState() == ConnectionManager.ConnectionState.STATE_DRONE_CONNECTED)
                ? STATUS_BAR_ALERT_COLOR
                : android.R.color.transparent));
    }

    /**
     * Resets the three status items first. A gamepad of either class that exposes a controller
     * model gets its icon, update badge, and then either the calibration icon or the battery, both
     * skipped when an update is required; the bar turns to alert on mandatory update, a battery
     * from 1 to 20, or missing calibration. Another connected gamepad shows its icon and battery.
     * No connected gamepad shows a red dash.
     */
    private void updateRemoteCtrlStatusBar() {
        int backgroundColorResId = R.color.home_button_background;
        int textColorResId = R.color.white;
        hideRemoteCtrStatus();

        if (mGamePad != null && mGamePad.isConnected()) {
            if (mGamePad instanceof SkyControllerGrabableGamePad || mGamePad instanceof SkyControllerGamePad) {
                mRemoteCtrlImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_small_skycontroller));
                SkyControllerModel skyControllerModel = mGamePad instanceof SkyControllerGamePad
                        ? ((SkyControllerGamePad) mGamePad).getSkyControllerModel()
                        : ((SkyControllerGrabableGamePad) mGamePad).getSkyControllerModel();
                boolean updateRequired = FirmwareVersionChecker.shouldUpdateProduct(mContext, skyControllerModel.getProduct(),
                        skyControllerModel.getSoftwareVersion());
                boolean updateMandatory = FirmwareVersionChecker.isProductUpdateMandatory(mContext, skyControllerModel.getProduct(),
                        skyControllerModel.getSoftwareVersion());
                changeUpdateInfoDisplay(mRemoteCtrlUpdateTextView, updateRequired, updateMandatory);

                if (!updateRequired && !skyControllerModel.isCalibrated()) {
                    mRemoteCtrlCalibrationImageView.setVisibility(View.VISIBLE);
                } else if (!updateRequired) {
                    displayBatteryLevelIfAvailable();
                }

                if (updateMandatory
                        || mGamePad.getBatteryLevel() > 0 && mGamePad.getBatteryLevel() <= BATTERY_LOW_LEVEL
                        || !skyControllerModel.isCalibrated()) {
                    backgroundColorResId = STATUS_BAR_ALERT_COLOR;
                }
            } else {
                mRemoteCtrlImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_small_flypad));
                displayBatteryLevelIfAvailable();
            }
        } else {
            mRemoteCtrlInfosTextView.setVisibility(View.VISIBLE);
            mRemoteCtrlInfosTextView.setText(NO_DATA_DISPLAYED);

            textColorResId = R.color.red;
        }

        mRemoteCtrlInfosTextView.setTextColor(ContextCompat.getColor(mContext, textColorResId));
        mRemoteCtrlLayout.setBackgroundColor(ContextCompat.getColor(mContext, backgroundColorResId));
    }

    /**
     * Only for gamepads that report a battery level; a negative level shows the dash, and 57 shows
     * as "57 %" in the default locale's number format.
     */
    private void displayBatteryLevelIfAvailable() {
        if (mGamePad != null && mGamePad.hasBatteryLevel()) {
            int level = mGamePad.getBatteryLevel();
            if (level >= 0) {
                mRemoteCtrlInfosTextView.setText(String.format(Locale.getDefault(), "%d %%", level));
            } else {
                mRemoteCtrlInfosTextView.setText(NO_DATA_DISPLAYED);
            }
            mRemoteCtrlInfosTextView.setVisibility(View.VISIBLE);
        }
    }

    private void hideRemoteCtrStatus() {
        mRemoteCtrlInfosTextView.setVisibility(View.GONE);
        mRemoteCtrlCalibrationImageView.setVisibility(View.GONE);
        mRemoteCtrlUpdateTextView.setVisibility(View.GONE);
    }

    /**
     * Forwarded to the navigation mapper; false without one, so the activity handles the key
     * itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        return mNavigationMapper != null && mNavigationMapper.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        return mNavigationMapper != null && mNavigationMapper.onKeyUp(keyCode, event);
    }

    /**
     * Generic motion is never consumed here.
     */
    @Override
    public boolean onGenericMotionEvent(@NonNull MotionEvent event) {
        return false;
    }

    @Override
    public boolean onJoystickEvent(float leftJoystickX, float leftJoystickY, float rightJoystickX, float rightJoystickY, float topLeftJoystickX, float topLeftJoystickY, float topRightJoystickX, float topRightJoystickY) {
        return (mNavigationMapper != null && mNavigationMapper.onJoystickEvent(leftJoystickX, leftJoystickY, rightJoystickX, rightJoystickY, topLeftJoystickX, topLeftJoystickY, topRightJoystickX, topRightJoystickY));
    }

    @Override
    public boolean onTriggerEvent(float leftTriggerValue, float rightTriggerValue) {
        return (mNavigationMapper != null && mNavigationMapper.onTriggerEvent(leftTriggerValue, rightTriggerValue));
    }

    /**
     * Repaints the remote bar only when the receiver state read from the model differs from the
     * cached one.
     */
    private void updateRcController() {
        if (mRcControllerModel != null) {
            int rcReceiverState = mRcControllerModel.getReceiverState();

            if (mRcReceiverState != rcReceiverState) {
                mRcReceiverState = rcReceiverState;
                updateRemoteCtrlStatusBar();
            }
        }
    }

    /**
     * Puts the default avatar back before asking for the account's avatar, then swaps the login
     * button and user-info block by connection state.
     */
    private void updateMyParrotHeaderView() {
        mMyParrotAvatarImageView.setImageDrawable(mAcademyDefaultAvatar);
        if (mMyParrotManager.isConnectedToMyParrot()) {
            mMyParrotUsernameTextView.setText(mMyParrotManager.getPublicName());
            mAcademyManager.requestAvatar(mAvatarRequestListener);
            mMyParrotLoginButton.setVisibility(View.GONE);
            mMyParrotUserInfo.setVisibility(View.VISIBLE);
        } else {
            mMyParrotLoginButton.setVisibility(View.VISIBLE);
            mMyParrotUserInfo.setVisibility(View.GONE);
        }
    }

    /**
     * The pending drone is always cleared; the dialog reference is dropped only when a showing
     * dialog was dismissed.
     */
    private void dismissWpa2Dialog() {
        mWpa2Device = null;
        if (mCurrentDialog != null && mCurrentDialog.get() != null) {
            Dialog dialog = mCurrentDialog.get().getDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                mCurrentDialog = null;
            }
        }
    }

    /**
     * With neither drone nor controller known, opens the Wi‑Fi selection; UNKNOWN only logs; any
     * other state opens the drone info screen when a model exists.
     */
    private void onStatusBarClicked() {
        if (mDeviceConnectorState == DeviceConnector.STATE_NONE
                && mRemoteCtrlConnectorState == DeviceConnector.STATE_NONE) {
            handleWifiSelectionClick();
        } else if (mDeviceConnectorState == DeviceConnector.STATE_UNKNOWN) {
            Log.w("FF4.Home", "Clicked on start button while state is UNKNOWN");
        } else if (mDroneModel != null) {
            startDroneInfosActivity();
        }
    }

    /**
     * Needs a user drone for the product. From API 21 the name field becomes the shared element
     * and its text travels in the extra.
     */
    private void startDroneInfosActivity() {
        if (mUserDrone != null) {
            Intent droneInfoIntent = DroneInfosActivity.getStartingIntent(mContext, mUserDrone.getProduct());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mDroneNameEditText.setTransitionName(TRANSITION_NAME);
                droneInfoIntent.putExtra(DRONE_NAME_EXTRA_KEY, mDroneNameEditText.getText().toString());
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation((Activity) mContext, mDroneNameEditText,
                                mDroneNameEditText.getTransitionName());
                mContext.startActivity(droneInfoIntent, options.toBundle());
            } else {
                mContext.startActivity(droneInfoIntent);
            }
        }
    }

    /**
     * Without purchase or promotion the trial screen opens for a result, and onActivityResult
     * launches flight plan on RESULT_OK; otherwise flight plan launches at once.
     */
    private void startFlightPlanIfPossible() {
        if (!mFlightPlanRegistrationManager.isPurchased() && !mFlightPlanRegistrationManager.isPromotionActivated()) {
            Intent intent = new Intent(mContext, FlightPlanFreeTrialActivity.class);
            ((AppCompatActivity) mContext).startActivityForResult(intent, REQUEST_FLIGHT_PLAN_START_TRIAL);
        } else {
            startPiloting(PilotingActivity.LAUNCH_FLIGHTPLAN);
        }
    }

    /**
     * No drone opens the store; a known user drone goes to flight plan; UNKNOWN or a missing user
     * drone only logs.
     */
    private void onFirstCardClicked() {
        if (mDeviceConnectorState == DeviceConnector.STATE_UNKNOWN) {
            Log.w("FF4.Home", "Clicked on first card while state is UNKNOWN");
        } else if (mDeviceConnectorState == DeviceConnector.STATE_NONE) {
            Log.d("FF4.Home", "Clicked on first card while state is NO_DRONE");
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getDroneStoreUrl())));
        } else if (mUserDrone == null) {
            Log.d("FF4.Home", "Clicked on first card while state is not NO_DRONE nor UNKNOWN but mUserDrone = null");
        } else {
            startFlightPlanIfPossible();
        }
    }

    /**
     * Needs a known state, follow-me availability, support and a CPU id. Purchased or promoted
     * follow-me launches directly, preferring flight plan when one is active; otherwise the trial
     * screen opens for a result.
     */
    private void onThirdCardClicked() {
        switch (mDeviceConnectorState) {
            case DeviceConnector.STATE_UNKNOWN:
            case DeviceConnector.STATE_NONE:
                Log.w("FF4.Home", "Clicked on third card while state is UNKNOWN or NO_DRONE");
                break;

            default:
                if (!mFollowMeManager.isFollowMeAvailable() || mDroneModel == null || !mDroneModel.isFollowMeSupported()) {
                    Log.d("FF4.Home", "Clicked on third card while state is not NO_DRONE nor UNKNOWN but mUserDrone = null or not supported");
                    break;
                }

                String cpuId = mDroneModel.getCpuId();
                if (!TextUtils.isEmpty(cpuId)) {
                    if (mFollowMeRegistrationManager.isPurchased() || mFollowMeRegistrationManager.isPromotionActivated()) {
                        if (mDroneModel.isFlightPlanActive()) {
                            startPiloting(PilotingActivity.LAUNCH_FLIGHTPLAN);
                        } else {
                            startPiloting(PilotingActivity.LAUNCH_FOLLOW_ME);
                        }
                    } else {
                        Intent intent = new Intent(mContext, FollowMeFreeTrialActivity.class);
                        ((AppCompatActivity) mContext).startActivityForResult(intent, REQUEST_FOLLOW_ME_START_TRIAL);
                    }
                } else {
                    Log.d("FF4.Home", "Clicked on third card while cpu id is invalid. This should not happen...");
                }
                break;
        }
    }

    /**
     * Read permission comes first. A connected user opens the flights; otherwise login starts for
     * a result when online, or the snackbar shows when offline.
     */
    private void onMyFlightsClicked() {
        mPermissionChecker.checkAndAskPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{R.string.permission_read_external_storage}, R.string.permission_read_external_storage_explanation,
                new PermissionChecker.Listener() {
                    @Override
                    public void onPermissionsChanged(boolean allGranted, @Nullable Map<String, Boolean> permissionsDetail) {
                        if (allGranted) {
                            if (mMyParrotManager.isUserConnected()) {
                                mContext.startActivity(new Intent(mContext, MyFlightsActivity.class));
                            } else if (mAcademyManager.isInternetAvailable()) {
                                ((AppCompatActivity) mContext).startActivityForResult(
                                        new Intent(mContext, MyParrotLoginActivity.class),
                                        REQUEST_ACADEMY_CONNECTION_FOR_MY_FLIGHTS);
                            } else {
                                showConnectToInternetSnackbar();
                            }
                        }
                    }
                });


    }

    /**
     * Types 0, 1 and 5 open configuration when connected and the info screen otherwise; every
     * other type, and a missing gamepad, open the info screen.
     */
    private void onGamePadStatusBarClicked() {
        if (mGamePad == null) {
            mContext.startActivity(GamePadInfosActivity.getStartingIntent(mContext));
        } else {
            switch (mGamePad.getType()) {
                case 0:
                case 1:
                case 5:
                    if (!mGamePad.isConnected()) {
                        mContext.startActivity(GamePadInfosActivity.getStartingIntent(mContext));
                    } else {
                        mContext.startActivity(new Intent(mContext, GamePadConfigurationActivity.class));
                    }
                    break;

                default:
                    mContext.startActivity(GamePadInfosActivity.getStartingIntent(mContext));
                    break;
            }
        }
    }

    /**
     * No drone opens piloting with the MAX product and no remote; a known user drone starts normal
     * piloting; UNKNOWN or a missing user drone only logs.
     */
    private void onSecondCardClicked() {
        if (mDeviceConnectorState == DeviceConnector.STATE_UNKNOWN) {
            Log.w("FF4.Home", "Clicked on second card while state is UNKNOWN");
        } else if (mDeviceConnectorState == DeviceConnector.STATE_NONE) {
            Log.d("FF4.Home", "Clicked on second card while state is NO_DRONE");
            mContext.startActivity(PilotingActivity.getStartingIntent(mContext, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX, null));
        } else if (mUserDrone == null) {
            Log.d("FF4.Home", "Clicked on second card while state is not NO_DRONE nor UNKNOWN but mUserDrone = null");
        } else {
            startPiloting(PilotingActivity.LAUNCH_PILOTING);
        }
    }

    /**
     * The drone product falls back to ARDISCOVERY_PRODUCT_MAX and the remote to null. The intent
     * is built first because its internet_needed extra decides whether a snackbar replaces the
     * launch.
     */
    private void startPiloting(int launchMode) {
        ARDISCOVERY_PRODUCT_ENUM remoteProduct = null;

        if (mUserRemoteCtrl != null) {
            remoteProduct = mUserRemoteCtrl.getProduct();
        }
        ARDISCOVERY_PRODUCT_ENUM droneProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;

        if (mUserDrone != null) {
            droneProduct = mUserDrone.getProduct();
        }
        Intent intent = PilotingActivity.getStartingIntent(mContext, droneProduct, remoteProduct, true, launchMode);

        if (intent.getBooleanExtra("internet_needed", false) && !mAcademyManager.isInternetAvailable()) {
            showConnectToInternetSnackbar();
        } else {
            mContext.startActivity(intent);
        }
    }

    /**
     * The same device as the pending one means the entered password failed, so the dialog shows
     * again with firstTry false. Any other device gets a new info object copied from its uid,
     * name, secured flag and signal level, and a first-try dialog.
     */
    private final SkyControllerModel.AuthFailedListener mSkyControllerAuthFailedListener = new SkyControllerModel.AuthFailedListener() {
        @Override
        public void onAuthFailed(@NonNull DroneConnectionInfo device) {
            Log.d("FF4.Home", "onAuthFailed: " + device);
            if (mWpa2Device != null && mWpa2Device.equals(device)) {
                // Display again the dialog with invalid password message
                Log.d("FF4.Home", "onAuthFailed: retry");
                createAskPasswordDialog(mWpa2Device, false);
            } else {
                // Create the dialog without invalid password message
                mWpa2Device = new DroneConnectionInfo(device.getUid(), device.getName(), device.isSecured(),
                        false, device.getSignalLevel(), false, false);
                createAskPasswordDialog(mWpa2Device, true);
            }
        }
    };

    /**
     * Creates one texture view at index 0 of the second card, below its other children, and
     * registers it with the controller; skipped when one exists or the decoder is not ready.
     */
    private void initVideoStream() {
        if (mVideoStreamingView == null && mVideoStreamingController.isDecoderReady()) {
            mVideoStreamingView = new FixedRatioTextureView(mContext);
            mVideoStreamingView.setSurfaceTextureListener(new TextureViewSurfaceTextureDefaultListener());
            mSecondCard.addView(mVideoStreamingView, 0);
            mVideoStreamingController.registerView(mVideoStreamingView);
        }
    }

    /**
     * Removal exceptions are printed and ignored so the view is still unregistered and the field
     * cleared.
     */
    private void destroyVideoStream() {
        if (mVideoStreamingView != null) {
            try {
                mSecondCard.removeView(mVideoStreamingView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mVideoStreamingController.unregisterView(mVideoStreamingView);
            mVideoStreamingView = null;
        }
    }

    /**
     * The target offset is the second card's height when show is true, else 0; cards that are GONE
     * are left alone.
     */
    private void switchCardVisibility(boolean show, boolean animate) {
        final float endValue = show ? mSecondCard.getHeight() : 0f;
        if (mFirstCard.getVisibility() != View.GONE) {
            switchCardVisibility(mFirstCard, animate, endValue);
        }

        switchCardVisibility(mSecondCard, animate, endValue);

        if (mThirdCard.getVisibility() != View.GONE) {
            switchCardVisibility(mThirdCard, animate, endValue);
        }
    }

    /**
     * Animated with a 0 target, the card first moves one height down, becomes visible and slides
     * up; with a positive target it slides down and becomes INVISIBLE at the end. Without
     * animation the same end state is set at once.
     */
    private static void switchCardVisibility(@NonNull final View card, boolean animate, final float endValue) {
        if (animate) {
            if (endValue == 0) {
                card.setTranslationY(card.getHeight());
            }
            card.setVisibility(View.VISIBLE);
            card.animate()
                    .translationY(endValue)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {

                            if (endValue > 0) {
                                card.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
        } else {
            card.setTranslationY(endValue);
            card.setVisibility(endValue > 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Does nothing without a model; a connected drone starts or continues the media counter, any
     * other state stops it.
     */
    private void updateFwCompatInfo() {
        if (mDroneModel != null) {
            if (mDroneModel.getConnectionState().isDroneConnected()) {
                startFwCompatInfoUpdate(mDroneModel);
            } else {
                stopFwCompatInfoUpdate();
            }
        }
    }

    /**
     * Unread equals the media count minus the read count, for example 12 - 9 = 3. The badge shows
     * only above 0 for a connected drone; the text changes only with the count and the visibility
     * only when it differs. Does nothing while paused.
     */
    private void updateUnreadMediaCount() {
        if (!mPaused) {
            int newVisibility = View.GONE;

            if (mDroneModel != null && mDroneModel.getConnectionState().isDroneConnected()) {
                int count = mDroneModel.getMediaCount() - MediaCountCompat.getReadMediaCount(mDroneModel);

                if (count > 0) {
                    if (count != mUnreadMediaCount) {
                        mUnreadMediaCount = count;
                        mUnreadMediaTextView.setText(String.valueOf(mUnreadMediaCount));
                    }

                    newVisibility = View.VISIBLE;
                }
            }

            if (newVisibility != mUnreadMediaTextView.getVisibility()) {
                mUnreadMediaTextView.setVisibility(newVisibility);
            }
        }
    }

    /**
     * Account changes refresh the drawer header and the unread flight badge.
     */
    private final AcademyManager.Listener mAcademyListener = new AcademyManager.Listener() {
        @Override
        public void onChange() {
            updateMyParrotHeaderView();
            updateUnreadFlightCount(mAcademyManager.getUnreadFlightCount());
        }
    };

    /**
     * Adds a media notification when the flight director feature is available, the drone is
     * connected and on the ground, and media were taken during the run. The message joins start
     * text, a highlight beginning with two spaces, and end text; the first space is replaced by
     * the icon span and the whole highlight is green. Its intent opens drone memory with the run
     * id and count.
     */
    private void showLastMediasTakenSnackbar() {
        if (FlightDirectorManager.isAvailable() && mDeviceConnectorState == DeviceConnector.STATE_CONNECTED && mDroneModel != null) {

            int mediasCountTakenDuringRun = mDroneModel.getMediaCountTakenDuringRun();

            if (mediasCountTakenDuringRun > 0 && mDroneModel.isOnTheGround()) {

                String runId = mDroneModel.getRunId();

                String start = mContext.getString(R.string.flight_director_notification_bestof_creation_start) + " ";
                String bestof = mContext.getString(R.string.flight_director_notification_bestof_creation_highlight);
                String end = " " + mContext.getString(R.string.flight_director_notification_bestof_creation_end);

                SpannableStringBuilder spannable = new SpannableStringBuilder();
                Drawable d = mContext.getResources().getDrawable(R.drawable.ic_bestof_available);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan image = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.GREEN);
                SpannableString spannableBestOf = new SpannableString("  " + bestof);
                spannableBestOf.setSpan(colorSpan, 0, spannableBestOf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableBestOf.setSpan(image, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannable.append(start);
                spannable.append(spannableBestOf);
                spannable.append(end);

                mInAppNotificationManager.addAndShowNotification(new InAppNotification("new_media", InAppNotification.Type.MEDIA,
                        mContext.getString(R.string.notification_marketing_bestof_type), ContextCompat.getColor(mContext, R.color.notification_tag_color_bestof),
                        spannable, null, DroneMemoryActivity.getStartingIntent(mContext, runId, mediasCountTakenDuringRun)));
            }
        }
    }

    /**
     * The no-argument form passes a null run id and a count of 0.
     */
    private void startDroneMemoryActivity() {
        startDroneMemoryActivity(null, 0);
    }

    /**
     * Asks for write permission and opens drone memory only when every permission was granted.
     */
    private void startDroneMemoryActivity(@Nullable final String runId, final int mediasCountTakenDuringRun) {
        mPermissionChecker.checkAndAskPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{R.string.permission_write_external_storage}, R.string.permission_write_external_storage_explanation,
                new PermissionChecker.Listener() {
                    @Override
                    public void onPermissionsChanged(boolean allGranted, @Nullable Map<String, Boolean> permissionsDetail) {
                        if (allGranted) {
                            Intent droneMemoryIntent = DroneMemoryActivity.getStartingIntent(mContext, runId, mediasCountTakenDuringRun);
                            mContext.startActivity(droneMemoryIntent);
                        }
                    }
                });
    }

    /**
     * Skipped while paused or when the count is unchanged. Above 99 shows +99 in the long-text
     * size, 1 to 99 show the number, and 0 or less hides the badge.
     */
    @UiThread
    private void updateUnreadFlightCount(int count) {
        if (!mPaused && mUnreadFlightCount != count) {
            mUnreadFlightCount = count;

            if (mUnreadFlightCount > 0) {
                String info;
                float textSize;

                if (mUnreadFlightCount > UNREAD_FLIGHT_COUNT_LIMIT) {
                    info = UNREAD_FLIGHT_COUNT_LARGE_TEXT;
                    textSize = mContext.getResources().getDimension(R.dimen.home_unread_flight_count_text_long_size);
                } else {
                    info = String.valueOf(mUnreadFlightCount);
                    textSize = mContext.getResources().getDimension(R.dimen.home_unread_flight_count_text_size);
                }

                mUnreadFlightTextView.setText(info);
                mUnreadFlightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                mUnreadFlightTextView.setVisibility(View.VISIBLE);
            } else {
                mUnreadFlightTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a notification at once, then every 5000 ms; the runnable reposts itself before setting
     * the bar, so the loop lasts until the handler's callbacks are removed in pause or destroy.
     */
    private void startNotificationUpdate() {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                mNotificationHandler.postDelayed(this, NOTIFICATION_UPDATE_DELAY);
                mNotificationBar.setNotification(mInAppNotificationManager.getNextNotification());
            }
        };

        mNotificationBar.setNotification(mInAppNotificationManager.getNextNotification());
        mNotificationHandler.postDelayed(r, NOTIFICATION_UPDATE_DELAY);
    }

    /**
     * Removes every callback on the notification handler, which ends the rotation loop.
     */
    private void stopNotificationUpdate() {
        mNotificationHandler.removeCallbacksAndMessages(null);
    }
}
