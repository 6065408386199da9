/*
 * Shows a PDF roadbook in a viewer surrounded by trip, speed and heading cards, and drives it from
 * a slide-in menu. A roadbook enters the roadbook folder either as a document the user picks or as
 * a file downloaded by name, and the fragment then loads the first PDF listed there, asking for a
 * password when the viewer's error says one is needed. Page, offsets, zoom, night mode, touch
 * state, scroll step, trip step and layout mode live in fields: restorePrefs fills them in
 * onResume, and onPause writes them back with savePrefs after saveRoadbookStatus has copied the
 * viewer's position. While the fragment is resumed, two local broadcast receivers feed trip, speed
 * and compass values into the cards. Trip changes go out through the activity's bleService
 * whenever it is present, and public methods let a caller toggle the menu, step through and
 * activate its entries, and scroll the roadbook.
 */
package com.garbelix.myride.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.model.Controller;
import com.garbelix.myride.model.DeviceBLE;
import com.garbelix.myride.model.DeviceData;
import com.garbelix.myride.utils.Utils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.FileUtils;

public class RoadbookFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "RoadbookFragment";

    // DEFAULTS
    private final static float DEFAULT_RB_SCROLL_OFFSET = 150.0f;
    /**
     * Trip step that the plus and minus buttons divide by 1000. The default 10 therefore moves the
     * trips by 0.01 per press.
     */
    private final static int DEFAULT_TRIPMASTER_PROGRESS = 10;

    // PREFERENCES
    private static final String RB_CURRENT_PAGE = "RB_CURRENT_PAGE";
    /**
     * Keys for the values that restorePrefs and savePrefs exchange with the default shared
     * preferences. RB_CLOUD_URL is only read, by downloadRoadbook, and is never written here.
     */
    private static final String RB_OFFSET_X = "RB_OFFSET_X";
    private static final String RB_OFFSET_Y = "RB_OFFSET_Y";
    private static final String RB_ZOOM_LEVEL = "RB_ZOOM_LEVEL";
    private static final String RB_NIGHT_MODE = "RB_NIGHT_MODE";
    private static final String RB_SCROLL_OFFSET = "RB_SCROLL_OFFSET";
    private static final String RB_PASSWORD = "RB_PASSWORD";
    private static final String RB_TOUCH_ENABLED = "RB_TOUCH_ENABLED";
    private static final String TRIPMASTER_PROGRESS = "TRIPMASTER_PROGRESS";
    /**
     * The stored key string differs from the constant's name. Changing the string would orphan
     * every layout mode already saved under it.
     */
    private static final String LAYOUT_MODE = "LAYOUT_MODE_ROADBOOK";
    private static final String RB_CLOUD_URL = "RB_CLOUD_URL";

    // VARIABLES
    private static SharedPreferences prefs;
    /**
     * Built once in onViewCreated and reused by every launch of importRoadbookLauncher.
     */
    private Intent importRoadbookIntent;
    private ActivityResultLauncher<Intent> importRoadbookLauncher;
    /**
     * Page, offsets and zoom mirror the viewer's position. saveRoadbookStatus reads them from the
     * view, the render callback in showRoadbookViewer applies them back, and the prefs methods
     * persist them between resumes.
     */
    private int roadbookCurrentPage = 0;
    private float roadbookOffsetX = 0;
    private float roadbookOffsetY = 0;
    private float roadbookZoomLevel = 0;
    private boolean roadbookNightMode = false;
    /**
     * Set only by the render callback in showRoadbookViewer and cleared by closeRoadbookFile.
     * Scrolling, the scroll-step setting and the Open/Close menu entry all branch on it.
     */
    private boolean isRoadbookLoaded = false;
    /**
     * Handed to the viewer on every load. It is stored in preferences, so a protected roadbook is
     * reopened with it after a resume, and closeRoadbookFile empties it.
     */
    private String roadbookPassword = "";
    /**
     * Raised by the viewer's error callback when the message mentions a password, which makes the
     * next updateUIwithRoadbookViewer prompt before loading. It is lowered when the prompt
     * receives a non-empty password or is cancelled.
     */
    private boolean roadbookPasswordRequired = false;
    /**
     * Public and persisted. closeRoadbookFile forces it back to true, so the next roadbook starts
     * out touchable.
     */
    public boolean isRoadbookTouchEnabled = true;
    /**
     * Distance the viewer's Y offset moves on each scrollRoadbookForward or scrollRoadbookBack
     * call.
     */
    private float roadbookScrollOffset = DEFAULT_RB_SCROLL_OFFSET;
    private int tripMasterProgress = DEFAULT_TRIPMASTER_PROGRESS;
    /**
     * Holds one of LAYOUT_MODE_1 to LAYOUT_MODE_5. restorePrefs falls back to LAYOUT_MODE_4 and,
     * in multi-window mode, raises modes 1 to 3 to 4.
     */
    private int layoutMode;

    private static final int LAYOUT_MODE_1 = 1;                         // CARDVIEW SPEED + GPS/TRIP TOTAL + TRIP PARTIAL + CAP (Full)
    private static final int LAYOUT_MODE_2 = 2;                         // CARDVIEW SPEED + GPS/TRIP TOTAL + CAP (Full)
    private static final int LAYOUT_MODE_3 = 3;                         // CARDVIEW TRIP TOTAL + TRIP PARTIAL + CAP (Full)
    private static final int LAYOUT_MODE_4 = 4;                         // CARDVIEW TRIP TOTAL + CAP (Full)
    private static final int LAYOUT_MODE_5 = 5;                         // CARDVIEW TRIP PARTIAL + CAP (Full)

    /**
     * Created fresh in onViewCreated. Only its id is used here: restorePrefs reads it from
     * CONTROLLER_TYPE and updateUIwithControllerInfo switches on it.
     */
    private Controller controller = null;
    private Context context;
    private MainActivity mainActivity;
    /**
     * Written by the download thread and read by CancelDownload, so a failed download closes the
     * same response it obtained. Each new download overwrites it.
     */
    private Response response;

    // MENU ITEMS
    private int menuItemSelected = MENU_ITEM_OPEN_RB;
    /**
     * Menu entries as ordered indexes. selectMenuItem steps through 0 to 8, and clickMenuItem and
     * updateUIwithMenu switch on the same values, so a new entry has to be added to all three and
     * may change MENU_ITEM_HIDE_MENU's role as the upper bound.
     */
    private static final int MENU_ITEM_OPEN_RB = 0;
    private static final int MENU_ITEM_DISABLE_TOUCH_RB = 1;
    private static final int MENU_ITEM_RESET_TRIP_TOTAL = 2;
    private static final int MENU_ITEM_RESET_TRIP_PARTIAL = 3;
    private static final int MENU_ITEM_SETTINGS = 4;
    private static final int MENU_ITEM_NIGHT_MODE = 5;
    private static final int MENU_ITEM_LAYOUT_MODE = 6;
    private static final int MENU_ITEM_CONTROLLER_INFO = 7;
    private static final int MENU_ITEM_HIDE_MENU = 8;

    // UI Layout
    private FrameLayout roadbookFrameLayout = null;
    /**
     * showMenu and hideMenu slide this panel in and out by switching it between VISIBLE and GONE.
     * A panel left INVISIBLE is ignored by both.
     */
    private ScrollView roadbookMenu = null;
    private TextView roadbookMenuOpen = null;
    public TextView roadbookMenuDisableTouch = null;
    private TextView roadbookMenuNightMode = null;
    private TextView roadbookMenuSetTripTotal = null;
    private TextView roadbookMenuSetTripPartial = null;
    private TextView roadbookMenuSettings = null;
    private TextView roadbookMenuLayoutMode = null;
    private TextView roadbookMenuControllerInfo = null;
    private TextView roadbookMenuHideMenu = null;
    private CardView cardViewRoadBookTripTotal = null;
    private CardView cardViewRoadBookTripPartial = null;
    private CardView cardViewRoadBookCap = null;
    private CardView cardViewRoadBookSpeedo = null;
    private TextView txtRoadbookSpeed = null;
    private ImageView imgRoadbookGps = null;
    private TextView txtRoadbookTripTotal = null;
    public ImageView btnRoadbookTripTotalAdjustPlus = null;
    public ImageView btnRoadbookTripTotalAdjustMinus = null;
    private TextView txtRoadbookTripPartial = null;
    private ImageView btnRoadbookTripPartialAdjustPlus = null;
    private ImageView btnRoadbookTripPartialAdjustMinus = null;
    private TextView txtRoadbookCap = null;
    private PDFView roadbookView = null;
    private TextView txtRoadbookOpen = null;
    private ProgressBar progressBarOpen = null;
    private ImageView imageControllerInfo = null;

    // BLE Device and Data
    private final static DeviceBLE deviceBLE = new DeviceBLE("00:00:00:00:00:00");
    /**
     * Static, so every instance of the fragment and both receivers share one copy, as they do
     * deviceBLE above. onViewCreated resets it, restorePrefs sets its distance unit, and the data
     * receiver overwrites only trip1, trip2 and speed.
     */
    private final static DeviceData deviceData = new DeviceData();

    // LOCATION Data - COMPASS
    private static float compassCap = 0f;

    // Constructor -------------------------------------------------------------------------------

    public static RoadbookFragment newInstance() {
        // No arguments are passed in; all state comes from preferences when the fragment resumes.
        return new RoadbookFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be MainActivity, because any other context fails this cast. The fragment
        // then stores itself in the activity's roadbookFragment field.
        this.mainActivity = (MainActivity) context;
        mainActivity.roadbookFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Fragment onCreateView ---------------------------------------------------------------------

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_roadbook, container, false);
    }

    // Fragment onViewCreated --------------------------------------------------------------------

    @SuppressLint("CutPasteId")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated....");

        // prefs is static, so this replaces whatever instance an earlier fragment set. onResume
        // and onPause depend on it having been assigned here first.
        prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // Resets the shared data object on every view creation, before onResume registers the
        // receivers that refill it.
        deviceData.resetData();
        controller = new Controller(context);

        // UI LAYOUT
        roadbookFrameLayout = view.findViewById(R.id.RoadbookFrameLayout);
        roadbookMenu = view.findViewById(R.id.roadbookMenu);
        roadbookMenuOpen = view.findViewById(R.id.roadbookMenuOpen);
        roadbookMenuDisableTouch = view.findViewById(R.id.roadbookMenuDisableTouch);
        roadbookMenuNightMode = view.findViewById(R.id.roadbookMenuNightMode);
        roadbookMenuSetTripTotal = view.findViewById(R.id.roadbookMenuSetTripTotal);
        roadbookMenuSetTripPartial = view.findViewById(R.id.roadbookMenuSetTripPartial);
        roadbookMenuSettings = view.findViewById(R.id.roadbookMenuSettings);
        roadbookMenuLayoutMode = view.findViewById(R.id.roadbookMenuLayoutMode);
        roadbookMenuControllerInfo = view.findViewById(R.id.roadbookMenuControllerInfo);
        roadbookMenuHideMenu = view.findViewById(R.id.roadbookMenuHideMenu);

        cardViewRoadBookTripTotal = view.findViewById(R.id.cardViewRoadBookTripTotal);
        cardViewRoadBookTripPartial = view.findViewById(R.id.cardViewRoadBookTripPartial);
        cardViewRoadBookSpeedo = view.findViewById(R.id.cardViewRoadBookSpeedo);
        cardViewRoadBookCap = view.findViewById(R.id.cardViewRoadBookCap);
        txtRoadbookSpeed = view.findViewById(R.id.txtRoadbookSpeed);
        imgRoadbookGps = view.findViewById(R.id.imgRoadbookGps);
        txtRoadbookTripTotal = view.findViewById(R.id.txtRoadbookTripTotal);
        btnRoadbookTripTotalAdjustPlus = view.findViewById(R.id.btnRoadbookTripTotalAdjustPlus);
        btnRoadbookTripTotalAdjustMinus = view.findViewById(R.id.btnRoadbookTripTotalAdjustMinus);
        txtRoadbookTripPartial = view.findViewById(R.id.txtRoadbookTripPartial);
        btnRoadbookTripPartialAdjustPlus = view.findViewById(R.id.btnRoadbookTripPartialAdjustPlus);
        btnRoadbookTripPartialAdjustMinus = view.findViewById(R.id.btnRoadbookTripPartialAdjustMinus);
        txtRoadbookCap = view.findViewById(R.id.txtRoadbookCap);

        roadbookView = view.findViewById(R.id.roadbookView);
        txtRoadbookOpen = view.findViewById(R.id.txtRoadbookOpen);
        progressBarOpen = view.findViewById(R.id.progressBarOpen);
        imageControllerInfo = view.findViewById(R.id.imageControllerInfoRoadbook);

        // Click Listener
        roadbookMenuOpen.setOnClickListener(this);
        roadbookMenuDisableTouch.setOnClickListener(this);
        roadbookMenuNightMode.setOnClickListener(this);
        roadbookMenuSetTripTotal.setOnClickListener(this);
        roadbookMenuSetTripPartial.setOnClickListener(this);
        roadbookMenuSettings.setOnClickListener(this);
        roadbookMenuLayoutMode.setOnClickListener(this);
        roadbookMenuControllerInfo.setOnClickListener(this);
        roadbookMenuHideMenu.setOnClickListener(this);
        txtRoadbookOpen.setOnClickListener(this);
        imageControllerInfo.setOnClickListener(this);
        btnRoadbookTripTotalAdjustPlus.setOnClickListener(this);
        btnRoadbookTripTotalAdjustMinus.setOnClickListener(this);
        btnRoadbookTripPartialAdjustPlus.setOnClickListener(this);
        btnRoadbookTripPartialAdjustMinus.setOnClickListener(this);

        // Long Click Listener
        btnRoadbookTripTotalAdjustPlus.setOnLongClickListener(this);
        btnRoadbookTripTotalAdjustMinus.setOnLongClickListener(this);
        btnRoadbookTripPartialAdjustPlus.setOnLongClickListener(this);
        btnRoadbookTripPartialAdjustMinus.setOnLongClickListener(this);

        // The picker intent filters by the activity's PDF MIME type and, through
        // CATEGORY_OPENABLE, offers only documents that can be opened as a stream.
        importRoadbookIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        importRoadbookIntent.setType(MainActivity.MIME_PDF);
        importRoadbookIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // The Activity Result API requires a launcher to be registered before the fragment is
        // started, so registration happens here. The LOCAL button of the open dialog later reuses
        // this launcher.
        importRoadbookLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick does nothing. On success the document is copied into the
                    // roadbook folder, and updateUIwithRoadbookViewer then lists the folder and
                    // loads whichever PDF comes first.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        txtRoadbookOpen.setVisibility(View.GONE);
                        progressBarOpen.setVisibility(View.VISIBLE);
                        Intent data = result.getData();
                        IntentOpenRoadbook(context, data);
                        updateUIwithRoadbookViewer();
                    }
                });
    }

    // FRAGMENT ON-RESUME ------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume....");
        // Preferences are restored before anything reads the fields, so the viewer, layout and
        // menu updates below use the saved values.
        restorePrefs(prefs);

        // BLE Services
        LocalBroadcastManager bleStatusBroadcast = LocalBroadcastManager.getInstance(mainActivity);
        // Each receiver registered here is unregistered in onPause, so broadcasts reach the UI
        // only while the fragment is resumed.
        bleStatusBroadcast.registerReceiver(BLEServiceReceiver, BLEServiceIntentFilter());

        // LOCATION Services
        LocalBroadcastManager locationServiceStatus = LocalBroadcastManager.getInstance(mainActivity);
        locationServiceStatus.registerReceiver(LocationServiceReceiver, LocationServiceIntentFilter());

        // Asks the service to broadcast device info, which the BLE receiver uses to set the GPS
        // icon. With no service bound, the icon keeps the last status stored in deviceBLE.
        if (mainActivity.bleService != null) mainActivity.bleService.requestBleDeviceInfo();
        updateUIwithImageGpsForSpeed();
        // Reloads the first PDF in the roadbook folder, if there is one, and its render callback
        // restores the saved page, offsets and zoom.
        updateUIwithRoadbookViewer();
        updateUIwithLayoutMode();
        updateUIwithMenu();
        hideUIwithControllerInfo();
    }

    // FRAGMENT ON-PAUSE -------------------------------------------------------------------------

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause....");
        // The order matters: the viewer's current position has to be copied into the fields before
        // savePrefs writes them.
        saveRoadbookStatus();
        savePrefs(prefs);

        // BLE Services
        LocalBroadcastManager bleStatusBroadcast = LocalBroadcastManager.getInstance(mainActivity);
        bleStatusBroadcast.unregisterReceiver(BLEServiceReceiver);

        // LOCATION Receiver
        LocalBroadcastManager locationServiceStatus = LocalBroadcastManager.getInstance(mainActivity);
        locationServiceStatus.unregisterReceiver(LocationServiceReceiver);
    }

    // OnClickListener ---------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // ROADBOOK OPENED
        if (v == txtRoadbookOpen) {
            // Reuses the Open entry's handler by firing its click, which re-enters onClick with
            // roadbookMenuOpen.
            roadbookMenuOpen.callOnClick();
            updateUIwithMenu();
        }
        // IMAGE CONTROLLER CLICKED
        if (v == imageControllerInfo) {
            hideUIwithControllerInfo();
            updateUIwithMenu();
        }

        // MENU - OPEN ROADBOOK
        if (v == roadbookMenuOpen) {
            // One entry both opens and closes. With nothing loaded it asks for a source; otherwise
            // it closes the roadbook and deletes the PDFs in the folder.
            if (!isRoadbookLoaded) {
                AlertDialog mAlertDialog = new MaterialAlertDialogBuilder(mainActivity, R.style.AlertDialog)
                        .setTitle(R.string.Dialog_Roadbook_Import_Title)
                        .setMessage(R.string.Dialog_Roadbook_Import_Message)
                        .create();
                // LOCAL starts the system picker, and its result arrives in the launcher
                // registered in onViewCreated.
                mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.button_LOCAL), (di, i) -> importRoadbookLauncher.launch(importRoadbookIntent));
                mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.button_CLOUD), (di, i) -> {
                    AlertDialog mCloudAlertDialog = new MaterialAlertDialogBuilder(mainActivity, R.style.AlertDialog)
                            .setTitle(R.string.Dialog_Roadbook_Cloud_Title)
                            .setMessage(R.string.Dialog_Roadbook_Cloud_Note)
                            .create();
                    // The typed text is appended to the cloud base URL and also becomes the local
                    // file name. downloadRoadbook refuses any name that resolves outside the
                    // roadbook folder.
                    EditText input = new EditText(context);
                    input.setTextSize(24);
                    mCloudAlertDialog.setView(input);
                    mCloudAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.button_OK), (di2, i2) -> downloadRoadbook(input.getText().toString()));
                    mCloudAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.button_CANCEL), (di2, i2) -> mCloudAlertDialog.cancel());
                    mCloudAlertDialog.show();
                });
                mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.button_CANCEL), (di, i) -> mAlertDialog.cancel());
                mAlertDialog.show();
            } else
                closeRoadbookFile(true);
            hideMenu();
            menuItemSelected = MENU_ITEM_OPEN_RB;
            updateUIwithMenu();
        }
        // MENU - DISABLE/ENABLE TOUCH ROADBOOK
        if (v == roadbookMenuDisableTouch) {
            // Touch toggles even with no roadbook loaded. The new state is persisted on the next
            // savePrefs.
            isRoadbookTouchEnabled = !isRoadbookTouchEnabled;
            updateUIwithTouchEnable(isRoadbookTouchEnabled);
            hideMenu();
            menuItemSelected = MENU_ITEM_DISABLE_TOUCH_RB;
            updateUIwithMenu();
        }
        // MENU - NIGHT/DAY MODE ROADBOOK
        if (v == roadbookMenuNightMode) {
            // Toggling is skipped while the viewer reports itself recycled, as it does after
            // closeRoadbookFile, so the flag does not change while no roadbook is shown.
            if (!roadbookView.isRecycled()) {
                roadbookNightMode = !roadbookNightMode; // toggle night mode
                updateUIwithNightMode(roadbookNightMode);
            }
            hideMenu();
            menuItemSelected = MENU_ITEM_NIGHT_MODE;
            updateUIwithMenu();
        }
        // MENU - RESET TRIP TOTAL
        if (v == roadbookMenuSetTripTotal) {
            hideMenu();
            menuItemSelected = MENU_ITEM_RESET_TRIP_TOTAL;
            // Number input that accepts a decimal point. SET parses it with Float.parseFloat, so
            // "12.5" sends 12.5 to setTrip with index 0, the trip total.
            final EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setTextSize(24);
            new MaterialAlertDialogBuilder(context, R.style.AlertDialog)
                    .setTitle(R.string.SetTripTotal_Dialog_Title)
                    .setView(input)
                    .setPositiveButton(R.string.button_SET, (di, i) -> {
                        // An empty field, or one that is no number (a lone "." or ","), leaves the
                        // trip unchanged. RESET sends 0 instead.
                        if (!TextUtils.isEmpty(input.getText().toString())) {
                            try {
                                float tripTotal = Float.parseFloat(input.getText().toString());
                                if (mainActivity.bleService != null)
                                    mainActivity.bleService.setTrip(0, tripTotal);  // 0: Trip Total Value
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Invalid trip total: " + input.getText());
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_RESET, (di, i) -> {
                        if (mainActivity.bleService != null) {
                            mainActivity.bleService.setTrip(0, 0.0f);  // 0: Trip Total Fields
                        }
                    })
                    .setNeutralButton(R.string.button_CANCEL, (di, i) -> di.cancel())
                    .show();
            // show() does not block, so the menu highlight updates while the dialog is still open,
            // and the value is applied later from the dialog's buttons.
            updateUIwithMenu();
        }
        // MENU - RESET TRIP PARTIAL
        if (v == roadbookMenuSetTripPartial) {
            hideMenu();
            menuItemSelected = MENU_ITEM_RESET_TRIP_PARTIAL;
            // Same flow as the trip total dialog, except that every value goes to index 1, the
            // partial trip.
            final EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setTextSize(24);
            new MaterialAlertDialogBuilder(context, R.style.AlertDialog)
                    .setTitle(R.string.SetTripParzial_Dialog_Title)
                    .setView(input)
                    .setPositiveButton(R.string.button_SET, (di, i) -> {
                        if (!TextUtils.isEmpty(input.getText().toString())) {
                            try {
                                float tripPartial = Float.parseFloat(input.getText().toString());
                                if (mainActivity.bleService != null) {
                                    mainActivity.bleService.setTrip(1, tripPartial);  // 1: Trip Partial Value
                                }
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Invalid trip partial: " + input.getText());
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_RESET, (di, i) -> {
                        if (mainActivity.bleService != null) {
                            mainActivity.bleService.setTrip(1, 0.0f);  // 1: Trip Partial Fields
                        }
                    })
                    .setNeutralButton(R.string.button_CANCEL, (di, i) -> di.cancel())
                    .show();
            updateUIwithMenu();

        }
        // MENU - SETTINGS
        if (v == roadbookMenuSettings) {
            hideMenu();
            menuItemSelected = MENU_ITEM_SETTINGS;
            // Inflated without a parent because the dialog takes ownership of the view.
            View mView = getLayoutInflater().inflate(R.layout.alert_roadbook_settings, null);
            EditText input = mView.findViewById(R.id.dialogRoadbookSettings_RbProgressInput);
            // The hints show the current values. Any field left empty, or holding no number, keeps
            // its current value when SET is pressed.
            input.setHint(String.format(Locale.ENGLISH, "%.2f", roadbookScrollOffset));
            EditText input_tripMasterProgress = mView.findViewById(R.id.dialogRoadbookSettings_TripMasterProgressInput);
            input_tripMasterProgress.setHint(String.format(Locale.ENGLISH, "%d", tripMasterProgress));
            new MaterialAlertDialogBuilder(context, R.style.AlertDialog)
                    .setView(mView)
                    .setPositiveButton(R.string.button_SET, (di, i) -> {
                        if (!TextUtils.isEmpty(input.getText().toString())) {
                            try {
                                // The scroll step changes only while a roadbook is loaded;
                                // otherwise adjustRoadbookScrollOffset drops the value without a
                                // toast. Negative values are accepted, and they make forward and
                                // back trade directions.
                                float rbScrollOffset = Float.parseFloat(input.getText().toString());
                                adjustRoadbookScrollOffset(rbScrollOffset);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Invalid roadbook scroll offset: " + input.getText());
                            }
                        }
                        if (!TextUtils.isEmpty(input_tripMasterProgress.getText().toString())) {
                            try {
                                // Whole numbers only. "15" sets a step of 0.015 per button press,
                                // while "1.5" fails to parse and the current step is kept.
                                int tmProgress = Integer.parseInt(input_tripMasterProgress.getText().toString());
                                adjustTripMasterProgress(tmProgress);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Invalid trip master progress: " + input_tripMasterProgress.getText());
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_DEFAULT, (di, i) -> {
                        // DEFAULT restores 150 and 10. As with SET, the scroll step changes only
                        // while a roadbook is loaded, while the trip step always changes.
                        adjustRoadbookScrollOffset(DEFAULT_RB_SCROLL_OFFSET);
                        adjustTripMasterProgress(DEFAULT_TRIPMASTER_PROGRESS);
                    })
                    .setNeutralButton(R.string.button_CANCEL, (di, i) -> di.cancel())
                    .show();
            updateUIwithMenu();
        }
        // MENU - CHANGE LAYOUT MODE
        if (v == roadbookMenuLayoutMode) {
            // In multi-window mode the cycle is limited to modes 4 and 5. Any mode other than 4
            // becomes 4 and 4 becomes 5, so from 5 the next press gives 4.
            if (mainActivity.isInMultiWindowMode()) {
                if (layoutMode != LAYOUT_MODE_4) layoutMode = LAYOUT_MODE_4;
                else layoutMode = LAYOUT_MODE_5;
            } else {
                // Otherwise the modes cycle 1, 2, 3, 4, 5 and back to 1. An out-of-range value
                // matches no case and stays as it is.
                switch (layoutMode) {
                    case LAYOUT_MODE_1:
                        layoutMode = LAYOUT_MODE_2;
                        break;
                    case LAYOUT_MODE_2:
                        layoutMode = LAYOUT_MODE_3;
                        break;
                    case LAYOUT_MODE_3:
                        layoutMode = LAYOUT_MODE_4;
                        break;
                    case LAYOUT_MODE_4:
                        layoutMode = LAYOUT_MODE_5;
                        break;
                    case LAYOUT_MODE_5:
                        layoutMode = LAYOUT_MODE_1;
                        break;
                }
            }
            // Persists the mode at once. savePrefs also writes every other field with its current
            // in-memory value.
            savePrefs(prefs);

            menuItemSelected = MENU_ITEM_LAYOUT_MODE;
            updateUIwithMenu();
            updateUIwithLayoutMode();
        }
        // MENU - CONTROLLER INFO
        if (v == roadbookMenuControllerInfo) {
            // Toggles the controller help image, then closes the menu.
            updateUIwithControllerInfo();
            hideMenu();
            menuItemSelected = MENU_ITEM_CONTROLLER_INFO;
            updateUIwithMenu();
        }
        // MENU - HIDE MENU
        if (v == roadbookMenuHideMenu) {
            hideMenu();
            menuItemSelected = MENU_ITEM_HIDE_MENU;
            updateUIwithMenu();
        }

        // ADJUST TRIPMASTER  (+)
        if ((v == btnRoadbookTripTotalAdjustPlus) || (v == btnRoadbookTripPartialAdjustPlus)) {
            // Both plus buttons move both trips together through adjustTrips. With the default
            // step of 10, each press adds 10 / 1000 = 0.01.
            if (mainActivity.bleService != null)
                mainActivity.bleService.adjustTrips(tripMasterProgress / 1000.0f);
        }
        // ADJUST TRIPMASTER  (-)
        if ((v == btnRoadbookTripTotalAdjustMinus) || (v == btnRoadbookTripPartialAdjustMinus)) {
            // Negation applies before the division, so the default step gives -10 / 1000.0f =
            // -0.01.
            if (mainActivity.bleService != null)
                mainActivity.bleService.adjustTrips(-tripMasterProgress / 1000.0f);
        }
    }

    // OnLongClickListener -----------------------------------------------------------------------

    @Override
    public boolean onLongClick(View v) {

        // RESET TRIP/TOTAL
        if ((v == btnRoadbookTripTotalAdjustPlus) || (v == btnRoadbookTripTotalAdjustMinus)) {
            // GARBELIX BLE COMMAND: RESET TRIP TOTAL
            if (mainActivity.bleService != null) {
                // A long press on either total button sends 0 to index 0, and a press on either
                // partial button sends 0 to index 1. With no service nothing is sent and no toast
                // appears.
                mainActivity.bleService.setTrip(0, 0.0f);  // 0: Trip Total Fields
                Toasty.info(context, R.string.resetTripTotal, Toast.LENGTH_SHORT).show();
            }
        }
        // RESET TRIP PARTIAL
        if ((v == btnRoadbookTripPartialAdjustPlus) || (v == btnRoadbookTripPartialAdjustMinus)) {
            // GARBELIX BLE COMMAND: RESET TRIP PARTIAL
            if (mainActivity.bleService != null) {
                mainActivity.bleService.setTrip(1, 0.0f);  // 1: Trip Partial Fields
                Toasty.info(context, R.string.resetTripPartial, Toast.LENGTH_SHORT).show();
            }
        }

        // Returning true consumes the long press, so the plain click, a plus or minus step, is not
        // also delivered for the same touch.
        return true;
    }

    // Public Class/Method -----------------------------------------------------------------------

    // DISPLAY AND HIDE ROADBOOK MENU
    public void showMenu() {
        Log.d(TAG, "showMenu...");

        // Slides in from the end edge over 300 ms. The transition targets only the menu, so other
        // children of the frame are not animated. beginDelayedTransition must run before the
        // visibility change so that it captures both the before and after states.
        Transition transition = new androidx.transition.Slide(Gravity.END);
        transition.setDuration(300).addTarget(roadbookMenu);
        if (roadbookMenu.getVisibility() == View.VISIBLE) {
            TransitionManager.beginDelayedTransition(roadbookFrameLayout, transition);
            roadbookMenu.setVisibility(View.GONE);
        } else if (roadbookMenu.getVisibility() == View.GONE) {
            TransitionManager.beginDelayedTransition(roadbookFrameLayout, transition);
            roadbookMenu.setVisibility(View.VISIBLE);
        }
        // Any controller help image that is showing is hidden whenever the menu toggles.
        hideUIwithControllerInfo();
    }

    public void hideMenu() {
        Log.d(TAG, "hideMenu...");
        Transition transition = new androidx.transition.Slide(Gravity.END);
        transition.setDuration(300).addTarget(roadbookMenu);
        if (roadbookMenu.getVisibility() == View.VISIBLE) {
            TransitionManager.beginDelayedTransition(roadbookFrameLayout, transition);
            roadbookMenu.setVisibility(View.GONE);
        }
    }

    public boolean isMenuOpen() {
        Log.d(TAG, "isMenuOpen...");
        // Only VISIBLE counts as open; INVISIBLE is reported as closed.
        return roadbookMenu.getVisibility() == View.VISIBLE;
    }

    /**
     * Activates the highlighted entry by firing its view's click. The result is the same as
     * touching that entry, including the entry's own hideMenu call and highlight update.
     */
    public void clickMenuItem() {
        switch (menuItemSelected) {
            case MENU_ITEM_OPEN_RB:
                roadbookMenuOpen.callOnClick();
                break;
            case MENU_ITEM_DISABLE_TOUCH_RB:
                roadbookMenuDisableTouch.callOnClick();
                break;
            case MENU_ITEM_RESET_TRIP_TOTAL:
                roadbookMenuSetTripTotal.callOnClick();
                break;
            case MENU_ITEM_RESET_TRIP_PARTIAL:
                roadbookMenuSetTripPartial.callOnClick();
                break;
            case MENU_ITEM_SETTINGS:
                roadbookMenuSettings.callOnClick();
                break;
            case MENU_ITEM_NIGHT_MODE:
                roadbookMenuNightMode.callOnClick();
                break;
            case MENU_ITEM_LAYOUT_MODE:
                roadbookMenuLayoutMode.callOnClick();
                break;
            case MENU_ITEM_CONTROLLER_INFO:
                roadbookMenuControllerInfo.callOnClick();
                break;
            case MENU_ITEM_HIDE_MENU:
                roadbookMenuHideMenu.callOnClick();
                break;
        }
    }

    /**
     * Moves the highlight by value entries without activating anything; clickMenuItem does the
     * activating. A step of 3 from 7 gives 10, which is past 8 and therefore becomes 0.
     */
    public void selectMenuItem(int value) {
        // Stepping past either end wraps to the opposite end rather than taking a remainder. From
        // 8, +1 gives 0, and from 0, -1 gives 8.
        menuItemSelected = menuItemSelected + value;
        if (menuItemSelected < MENU_ITEM_OPEN_RB) menuItemSelected = MENU_ITEM_HIDE_MENU;
        else if (menuItemSelected > MENU_ITEM_HIDE_MENU) menuItemSelected = MENU_ITEM_OPEN_RB;
        updateUIwithMenu();
    }

    // Private Class/Method ----------------------------------------------------------------------

    // RESTORE SHARED PREFERENCES
    private void restorePrefs(SharedPreferences prefs) {
        Log.d(TAG, "restorePrefs...");
        // Page, offsets, zoom and night mode come back here, but they take effect only when the
        // render callback in showRoadbookViewer applies them.
        roadbookCurrentPage = prefs.getInt(RB_CURRENT_PAGE, 0);
        roadbookOffsetX = prefs.getFloat(RB_OFFSET_X, 0);
        roadbookOffsetY = prefs.getFloat(RB_OFFSET_Y, 0);
        // Zoom defaults to 1 when nothing is stored, unlike the field's initial value of 0.
        roadbookZoomLevel = prefs.getFloat(RB_ZOOM_LEVEL, 1);
        roadbookNightMode = prefs.getBoolean(RB_NIGHT_MODE, false);
        roadbookScrollOffset = prefs.getFloat(RB_SCROLL_OFFSET, DEFAULT_RB_SCROLL_OFFSET);
        roadbookPassword = prefs.getString(RB_PASSWORD, "");
        isRoadbookTouchEnabled = prefs.getBoolean(RB_TOUCH_ENABLED, true);
        // UNITS_DISTANCE is only read here. In updateUIwithBleData, 0 shows speed as received and
        // 1 converts it.
        deviceData.unitsDistance = prefs.getInt("UNITS_DISTANCE", 0);

        Log.d(TAG, String.format("restorePrefs...%s: %d", RB_CURRENT_PAGE, roadbookCurrentPage));
        Log.d(TAG, String.format("restorePrefs...%s: %.1f", RB_OFFSET_X, roadbookOffsetX));
        Log.d(TAG, String.format("restorePrefs...%s: %.1f", RB_OFFSET_Y, roadbookOffsetY));
        Log.d(TAG, String.format("restorePrefs...%s: %.1f", RB_ZOOM_LEVEL, roadbookZoomLevel));
        Log.d(TAG, String.format("restorePrefs...%s: %s", RB_NIGHT_MODE, roadbookNightMode));
        Log.d(TAG, String.format("restorePrefs...%s: %s", RB_SCROLL_OFFSET, roadbookScrollOffset));
        // the password itself is never written to the log
        Log.d(TAG, String.format("restorePrefs...%s: %s", RB_PASSWORD, TextUtils.isEmpty(roadbookPassword) ? "" : "********"));
        Log.d(TAG, String.format("restorePrefs...%s: %s", RB_TOUCH_ENABLED, isRoadbookTouchEnabled));

        tripMasterProgress = prefs.getInt(TRIPMASTER_PROGRESS, DEFAULT_TRIPMASTER_PROGRESS);
        // With no saved mode the layout starts at 4. In multi-window mode a saved 1, 2 or 3 is
        // raised to 4, so a saved 2 shows as 4, and the raised value is what the next savePrefs
        // writes.
        layoutMode = prefs.getInt(LAYOUT_MODE, LAYOUT_MODE_4);
        if ((mainActivity.isInMultiWindowMode()) && (layoutMode < LAYOUT_MODE_4))
            layoutMode = LAYOUT_MODE_4;
        Log.d(TAG, String.format("restorePrefs...%s: %d", LAYOUT_MODE, layoutMode));
        // The controller type defaults to Controller.CONTROLLER_BARBUTTONS and selects the help
        // image in updateUIwithControllerInfo.
        controller.id = prefs.getInt("CONTROLLER_TYPE", Controller.CONTROLLER_BARBUTTONS);
        Log.d(TAG, String.format("restorePrefs...%s: %s", "CONTROLLER_TYPE", controller.id));
    }

    // SAVE SHARED PREFERENCES
    private void savePrefs(SharedPreferences prefs) {
        Log.d(TAG, "savePrefs...");
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background. UNITS_DISTANCE, CONTROLLER_TYPE and RB_CLOUD_URL are not written and keep
        // their stored values.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(RB_CURRENT_PAGE, roadbookCurrentPage);
        editor.putFloat(RB_OFFSET_X, roadbookOffsetX);
        editor.putFloat(RB_OFFSET_Y, roadbookOffsetY);
        editor.putFloat(RB_ZOOM_LEVEL, roadbookZoomLevel);
        editor.putFloat(RB_SCROLL_OFFSET, roadbookScrollOffset);
        editor.putBoolean(RB_NIGHT_MODE, roadbookNightMode);
        editor.putBoolean(RB_TOUCH_ENABLED, isRoadbookTouchEnabled);
        editor.putString(RB_PASSWORD, roadbookPassword);
        editor.putInt(TRIPMASTER_PROGRESS, tripMasterProgress);
        editor.putInt(LAYOUT_MODE, layoutMode);
        editor.apply();
    }

    // Open Roadbook File
    public static void IntentOpenRoadbook(Context context, Intent data) {
        // data must carry the picked document's Uri. Existing PDFs in the roadbook folder are
        // deleted before the copy, so after a successful copy the folder holds only the new
        // roadbook, and it is the first entry updateUIwithRoadbookViewer finds.
        DocumentFile inputFile = DocumentFile.fromSingleUri(context, data.getData());
        Log.d(TAG, "RB File (.pdf): " + inputFile.getName());
        DocumentFile outputDir = DocumentFile.fromFile(MainActivity.folderRoadBook);
        Utils.deleteFiles(outputDir, ".pdf");
        Utils.copyFileToFolder(context, MainActivity.folderRoadBook, inputFile);
    }

    private void saveRoadbookStatus() {
        // Copies the viewer's live position into the fields. It must run before savePrefs and
        // before any offset arithmetic; otherwise the values left over from the last load are
        // used.
        roadbookCurrentPage = roadbookView.getCurrentPage();
        roadbookOffsetX = roadbookView.getCurrentXOffset();
        roadbookOffsetY = roadbookView.getCurrentYOffset();
        roadbookZoomLevel = roadbookView.getZoom();
    }

    private void closeRoadbookFile(boolean deleteFiles) {
        Log.d(TAG, "closeRoadbookFile...");
        // Touch is forced back on and the viewer recycled. Clearing isRoadbookLoaded makes the
        // scroll methods and the scroll-step setting ignore the view from now on.
        isRoadbookTouchEnabled = true;
        updateUIwithTouchEnable(isRoadbookTouchEnabled);
        roadbookView.recycle();
        roadbookView.setVisibility(View.GONE);
        roadbookNightMode = false;
        isRoadbookLoaded = false;
        // The password is cleared so that the next roadbook does not reuse it.
        roadbookPassword = "";
        roadbookMenuOpen.setText(R.string.roadbookMenu_Open);
        progressBarOpen.setVisibility(View.GONE);
        txtRoadbookOpen.setVisibility(View.VISIBLE);
        // Passing false keeps the file. The password path relies on this to close the view and
        // then reload the same PDF once the password has been entered.
        if (deleteFiles) {
            DocumentFile outputDir = DocumentFile.fromFile(MainActivity.folderRoadBook);
            Utils.deleteFiles(outputDir, ".pdf");
        }
    }

    // ROADBOOK FORWARD
    public void scrollRoadbookForward() {
        // isRoadbookLoaded is tested on the calling thread, and the move is then posted to the UI
        // thread. The live position is read first, so manual pans are kept: with a Y offset of
        // -300 and a step of 150 the view moves to -450, and loadPages renders what is newly
        // visible.
        if (isRoadbookLoaded) mainActivity.runOnUiThread(() -> {
            saveRoadbookStatus();
            roadbookOffsetY = roadbookOffsetY - roadbookScrollOffset;
            roadbookView.moveTo(roadbookOffsetX, roadbookOffsetY);
            roadbookView.loadPages();
        });
    }

    // ROADBOOK BACK
    public void scrollRoadbookBack() {
        if (isRoadbookLoaded) mainActivity.runOnUiThread(() -> {
            saveRoadbookStatus();
            // Mirror of the forward step: -450 plus 150 gives -300.
            roadbookOffsetY = roadbookOffsetY + roadbookScrollOffset;
            roadbookView.moveTo(roadbookOffsetX, roadbookOffsetY);
            roadbookView.loadPages();
        });
    }

    // ADJUST ROADBOOK SCROLL OFFSET
    private void adjustRoadbookScrollOffset(float value) {
        // Applies only while a roadbook is loaded; otherwise the value is dropped without a toast.
        // The toast shows the value rounded, so 152.6 appears as 153.
        if (isRoadbookLoaded) {
            roadbookScrollOffset = value;
            String message = String.format(Locale.ENGLISH, "%s: %.0f", context.getString(R.string.SetRoadbookScrollOffset), value);
            Toasty.info(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Accepted without bounds, so a step of 0 makes the plus and minus buttons send 0, and a
     * negative step reverses them.
     */
    private void adjustTripMasterProgress(int progress) {
        tripMasterProgress = progress;
        String message = String.format(Locale.ENGLISH, "%s: %d", context.getString(R.string.SetTripMasterProgress), progress);
        Toasty.info(context, message, Toast.LENGTH_SHORT).show();
    }

    // Download Roadbook from Cloud --------------------------------------------------------------

    interface ProgressListener {
        /**
         * Called after every read of the wrapped body with the running byte count, the declared
         * content length (-1 when unknown) and whether end of stream has been reached.
         */
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Wraps a response body so that every read reports progress to the listener. Content type and
     * length pass through unchanged.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The counting source is created once and cached, so every caller reads the same
            // stream and the running total is never reset.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // super.read returns -1 at end of stream; that read adds nothing to the total
                    // but reports done as true. For example, reads of 8192 and 1808 bytes followed
                    // by -1 report 8192, then 10000, then 10000 with done.
                    long bytesRead = super.read(sink, byteCount);
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    // DOWNLOAD ROADBOOK FROM CLOUD --------------------------------------------------------------
    public void downloadRoadbook(final String fileName) {
        // The cloud dialog calls this on the UI thread, and the blocking network call runs on a
        // separate thread below.
        Log.d(TAG, "downloadRoadbook...." + fileName);
        // The base URL comes from RB_CLOUD_URL, with a built-in fallback. The file name is
        // appended to it exactly as typed, so a stored base needs its trailing slash.
        final String URL = prefs.getString(RB_CLOUD_URL, "https://roadbook-cloud.example:8081/garbelix/roadbook/");
        Log.d(TAG, "DOWNLOAD PDF URL: " + URL);
        Log.d(TAG, "DOWNLOAD PDF FileName: " + MainActivity.folderRoadBook + "/" + fileName);
        // The local target uses the typed name. A name that resolves outside the roadbook folder,
        // such as "../x.pdf", is refused with the no-file toast before any request is built.
        final File outputFile = new File(MainActivity.folderRoadBook, fileName);
        if (!isInsideRoadbookFolder(outputFile)) {
            Log.e(TAG, "Invalid roadbook file name: " + fileName);
            mainActivity.runOnUiThread(() -> Toasty.error(context, context.getString(R.string.Dialog_Roadbook_Cloud_NoFile), Toast.LENGTH_LONG).show());
            return;
        }
        Request request = new Request.Builder().url(URL + fileName).build();

        final ProgressListener progressListener = new ProgressListener() {
            // Makes the declared length get logged only once, on the first progress call.
            boolean firstUpdate = true;

            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                // On end of stream the file is looked up by name and, if present, the viewer
                // reload starts. That reload lists the folder on this download thread, posts its
                // view work to the UI thread, and shows whichever PDF is listed first.
                if (done) {
                    Log.d(TAG, "Download Complete");
                    File downloadedFile = Utils.findFile(MainActivity.folderRoadBook, fileName);
                    if (downloadedFile != null) {
                        updateUIwithRoadbookViewer();
                    }
                } else {
                    if (firstUpdate) {
                        firstUpdate = false;
                        if (contentLength == -1) {
                            Log.d(TAG, "content-length: unknown");
                        } else {
                            Log.d(TAG, "content-length: " + contentLength);
                        }
                    }
                    if (contentLength != -1) {
                        // The percentage uses integer division: 512 of 2048 bytes gives 100 * 512
                        // / 2048 = 25. Multiplying before dividing keeps small fractions from
                        // truncating to 0.
                        Log.d(TAG, String.format("Download progress: %d", (100 * bytesRead) / contentLength));
                    }
                }
            }
        };

        // Each download builds its own client with 100-second connect and read timeouts. The
        // network interceptor swaps in the counting body, so the listener fires while the body is
        // copied to disk below.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .addNetworkInterceptor(chain -> {
                    Response response = chain.proceed(chain.request());
                    return response.newBuilder()
                            .body(new ProgressResponseBody(response.body(), progressListener))
                            .build();
                })
                .build();

        // execute() blocks, which is why the call runs on its own thread; UI feedback goes back
        // through runOnUiThread.
        new Thread(() -> {
            int code;
            try {
                response = client.newCall(request).execute();
                code = response.code();
                Log.d(TAG, "Status response from server: " + code);
                // Any status other than 200 shows the no-file error and writes nothing to disk;
                // the error body is read only for the log.
                if (code != 200) {
                    Log.e(TAG, String.format("Invalid response from server: %d\n%s", code, response.body().string()));
                    mainActivity.runOnUiThread(() -> Toasty.error(context, context.getString(R.string.Dialog_Roadbook_Cloud_NoFile), Toast.LENGTH_LONG).show());
                } else {
                    mainActivity.runOnUiThread(() -> Toasty.info(context, context.getString(R.string.Dialog_message_Downloading), Toast.LENGTH_SHORT).show());
                    // Copies the counted stream into outputFile, creating or replacing it, and the
                    // final read triggers the listener's done branch.
                    FileUtils.copyInputStreamToFile(response.body().byteStream(), outputFile);
                }
                response.close();
            } catch (IOException e) {
                // On an I/O failure the partial file is removed by CancelDownload, and the
                // response is closed if one was obtained.
                Log.e(TAG, "DOWNLOAD Error: ", e);
                mainActivity.runOnUiThread(() -> Toasty.error(context, context.getString(R.string.DOWNLOAD_Error), Toast.LENGTH_SHORT).show());
                CancelDownload(fileName);
                if (response != null) response.close();
            }
        }).start();
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. A separator is
     * added to the base so that a sibling such as "/a/rb2/x.pdf" does not count as inside "/a/rb".
     * Any IOException counts as outside.
     */
    private static boolean isInsideRoadbookFolder(File target) {
        try {
            String base = MainActivity.folderRoadBook.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    void CancelDownload(String fileName) {
        Log.d(TAG, "CancelDownload....");
        // Closes the shared response, then deletes the named file from the roadbook folder.
        if (response != null) response.close();
        DocumentFile outputDir = DocumentFile.fromFile(MainActivity.folderRoadBook);
        Utils.deleteFile(outputDir, fileName);
    }


    // GARBELIX BLUETOOTH LOW ENERGY (BLE)---------------------------------------------------------

    // BROADCAST RECEIVER (FROM BLE SERVICE)
    private final BroadcastReceiver BLEServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so this handler may update fields
            // and views directly.
            final String action = intent.getAction();
            if ("com.garbelix.myride.ACTION_BLE_DEVICE_INFO".equals(action)) {
                DeviceBLE myBLE = intent.getParcelableExtra("BLE_DEVICE_INFO");
                // The GPS icon is refreshed only when the status differs from the last one stored,
                // and a broadcast without the extra is ignored.
                if ((myBLE != null) && (deviceBLE.status != myBLE.status)) {
                    deviceBLE.status = myBLE.status;
                    updateUIwithImageGpsForSpeed();
                }
            } else if ("com.garbelix.myride.ACTION_BLE_DEVICE_DATA".equals(action)) {
                DeviceData deviceDataEx = intent.getParcelableExtra("BLE_DEVICE_DATA");
                // Only trip1, trip2 and speed are copied from the broadcast. The unit used for
                // speed comes from the shared deviceData, as restorePrefs set it.
                if (deviceDataEx != null) {
                    deviceData.trip1 = deviceDataEx.trip1;
                    deviceData.trip2 = deviceDataEx.trip2;
                    deviceData.speed = deviceDataEx.speed;
                    updateUIwithBleData();
                }
            }
        }
    };

    // BROADCAST INTENT FILTER (FROM BLE SERVICE)
    private static IntentFilter BLEServiceIntentFilter() {
        // Both actions go to the same receiver, which tells them apart by action string.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garbelix.myride.ACTION_BLE_DEVICE_INFO");
        intentFilter.addAction("com.garbelix.myride.ACTION_BLE_DEVICE_DATA");
        return intentFilter;
    }

    // UPDATE UI FROM BLE DATA
    private void updateUIwithBleData() {
        // Unit 0 shows the speed as received. Unit 1 converts it with 0.621371, so 100 shows as
        // Math.round(62.1371) = 62. Any other unit leaves the speed text unchanged.
        mainActivity.runOnUiThread(() -> {
            // SPEED
            if (deviceData.unitsDistance == 0)
                txtRoadbookSpeed.setText(String.format(Locale.ENGLISH, "%d", deviceData.speed));
            else if (deviceData.unitsDistance == 1) {
                int speedMph = Math.round((float) deviceData.speed * 0.621371f);
                txtRoadbookSpeed.setText(String.format(Locale.US, "%d", speedMph));
            }
            // TRIPS
            float trip1 = (int) (deviceData.trip1 * 100) / 100.0f;
            txtRoadbookTripTotal.setText(String.format(Locale.ENGLISH, "%.2f", trip1));
            float trip2 = (int) (deviceData.trip2 * 100) / 100.0f;
            txtRoadbookTripPartial.setText(String.format(Locale.ENGLISH, "%.2f", trip2));
        });
    }

    // LOCATION SERVICES -------------------------------------------------------------------------

    /**
     * BROADCAST RECEIVER (FROM LOCATION SERVICES)
     */
    private final BroadcastReceiver LocationServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garbelix.myride.ACTION_LOCATION_DATA".equals(action)) {
                // A missing extra reads as 0, and each broadcast replaces the shared static
                // heading.
                compassCap = intent.getFloatExtra("INTENT_LOCATION_COMPASS_HEADING", 0);
                updateUIwithCompassData();
            }
        }
    };

    // BROADCAST INTENT FILTER (FROM LOCATION SERVICES)
    private static IntentFilter LocationServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garbelix.myride.ACTION_LOCATION_DATA");
        return intentFilter;
    }

    // UPDATE UI FOR LOCATION DATA
    private void updateUIwithCompassData() {
        // %.0f rounds, so a heading of 123.6 shows as 124.
        mainActivity.runOnUiThread(() -> txtRoadbookCap.setText(String.format(Locale.ENGLISH, "%.0f", compassCap)));
    }

    // Update UI Roadbook Viewer
    public void updateUIwithRoadbookViewer() {
        Log.d(TAG, "updateUIwithRoadbookViewer...");
        // The folder listing runs on the calling thread, which can be the download thread, and
        // only the view changes are posted to the UI thread. With no PDF in the folder nothing
        // changes.
        List<DocumentFile> inputFiles = Utils.listOfFiles(DocumentFile.fromFile(MainActivity.folderRoadBook), ".pdf");
        mainActivity.runOnUiThread(() -> {
            if (!inputFiles.isEmpty()) {
                txtRoadbookOpen.setVisibility(View.GONE);
                progressBarOpen.setVisibility(View.VISIBLE);

                // A pending password request opens a prompt instead of loading. SET with an empty
                // field still closes the dialog but keeps the flag, so the next call prompts
                // again. CANCEL drops the flag and deletes the folder's PDFs.
                if (roadbookPasswordRequired) {
                    final EditText input = new EditText(context);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    input.setTextSize(24);
                    new MaterialAlertDialogBuilder(context, R.style.AlertDialog)
                            .setTitle(R.string.titleRoadbookAlertDialogPassword)
                            .setView(input)
                            .setPositiveButton(R.string.button_SET, (di, i) -> {
                                if (!TextUtils.isEmpty(input.getText().toString())) {
                                    roadbookPasswordRequired = false;
                                    roadbookPassword = input.getText().toString();
                                    // The accepted password stays in the field, and savePrefs
                                    // stores it on the next onPause.
                                    showRoadbookViewer(inputFiles.get(0));
                                }
                            })
                            .setNeutralButton(R.string.button_CANCEL, (di, i) -> {
                                roadbookPasswordRequired = false;
                                closeRoadbookFile(true);
                                di.cancel();
                            })
                            .show();

                } else {
                    // Only the first listed PDF is shown; a local import leaves just one PDF in
                    // the folder.
                    showRoadbookViewer(inputFiles.get(0));
                }
            }
        });
    }

    private void showRoadbookViewer(DocumentFile inputFile) {
        txtRoadbookOpen.setVisibility(View.GONE);
        progressBarOpen.setVisibility(View.GONE);
        roadbookView.setVisibility(View.VISIBLE);

        // Loading is asynchronous. The saved page is the starting page, and the saved offsets,
        // zoom, touch state and night state are applied in onRender.
        roadbookView.fromUri(inputFile.getUri())
                .password(roadbookPassword)
                .defaultPage(roadbookCurrentPage)
                .onRender(nbPages -> {
                    roadbookView.moveTo(roadbookOffsetX, roadbookOffsetY);
                    roadbookView.zoomTo(roadbookZoomLevel);
                    roadbookView.loadPages();
                    updateUIwithTouchEnable(isRoadbookTouchEnabled);
                    updateUIwithNightMode(roadbookNightMode);
                    // Set last, so scroll calls are ignored until the document has rendered.
                    isRoadbookLoaded = true;
                    roadbookMenuOpen.setText(R.string.roadbookMenu_Close);
                })
                .onError(throwable -> {
                    Log.e(TAG, "roadbookView error: " + throwable.getMessage());
                    // Only errors whose message contains "password" are handled: the view closes
                    // without deleting the file, and the reload prompts for a password, so a
                    // password that fails the same way leads back to the prompt. Any other error
                    // is only logged, which leaves the spinner hidden and the view visible.
                    if (Objects.requireNonNull(throwable.getMessage()).contains("password")) {
                        roadbookPasswordRequired = true;
                        closeRoadbookFile(false);
                        updateUIwithRoadbookViewer();
                    }
                })
                .load();
    }

    // Update UI Layout Mode
    private void updateUIwithLayoutMode() {
        Log.d(TAG, "updateUIwithLayoutMode...mode: " + layoutMode);
        // A mode outside 1 to 5 leaves every card as it was. The cap card is visible in every
        // mode, and the menu label names the active mode.
        mainActivity.runOnUiThread(() -> {

            switch (layoutMode) {
                case LAYOUT_MODE_1:   // SPEED, GPS, TRIP TOTAL, TRIP PARTIAL, CAP  (Full)
                    cardViewRoadBookTripTotal.setVisibility(View.VISIBLE);
                    cardViewRoadBookTripPartial.setVisibility(View.VISIBLE);
                    cardViewRoadBookCap.setVisibility(View.VISIBLE);
                    cardViewRoadBookSpeedo.setVisibility(View.VISIBLE);
                    roadbookMenuLayoutMode.setText(R.string.roadbookMenu_Layout_Mode1);
                    break;

                case LAYOUT_MODE_2:    // SPEED, GPS, TRIP TOTAL, CAP (Full)
                    cardViewRoadBookTripTotal.setVisibility(View.VISIBLE);
                    cardViewRoadBookTripPartial.setVisibility(View.GONE);
                    cardViewRoadBookCap.setVisibility(View.VISIBLE);
                    cardViewRoadBookSpeedo.setVisibility(View.VISIBLE);
                    roadbookMenuLayoutMode.setText(R.string.roadbookMenu_Layout_Mode2);
                    break;

                case LAYOUT_MODE_3:     // TRIP TOTAL, TRIP PARTIAL, CAP (Full)
                    cardViewRoadBookTripTotal.setVisibility(View.VISIBLE);
                    cardViewRoadBookTripPartial.setVisibility(View.VISIBLE);
                    cardViewRoadBookCap.setVisibility(View.VISIBLE);
                    cardViewRoadBookSpeedo.setVisibility(View.GONE);
                    roadbookMenuLayoutMode.setText(R.string.roadbookMenu_Layout_Mode3);
                    break;

                case LAYOUT_MODE_4:     // TRIP TOTAL, CAP (Full)
                    cardViewRoadBookTripTotal.setVisibility(View.VISIBLE);
                    cardViewRoadBookTripPartial.setVisibility(View.GONE);
                    cardViewRoadBookCap.setVisibility(View.VISIBLE);
                    cardViewRoadBookSpeedo.setVisibility(View.GONE);
                    roadbookMenuLayoutMode.setText(R.string.roadbookMenu_Layout_Mode4);
                    break;

                case LAYOUT_MODE_5:     // TRIP PARTIAL, CAP (Full)
                    cardViewRoadBookTripTotal.setVisibility(View.GONE);
                    cardViewRoadBookTripPartial.setVisibility(View.VISIBLE);
                    cardViewRoadBookCap.setVisibility(View.VISIBLE);
                    cardViewRoadBookSpeedo.setVisibility(View.GONE);
                    roadbookMenuLayoutMode.setText(R.string.roadbookMenu_Layout_Mode5);
                    break;
            }
        });
    }

    // Update UI Night Mode
    private void updateUIwithNightMode(boolean mode) {
        Log.d(TAG, "updateUIwithNightMode...mode: " + mode);
        // loadPages is called after the switch so the pages redraw in the new mode. The menu entry
        // then offers the opposite mode.
        mainActivity.runOnUiThread(() -> {
            if (mode) {
                roadbookView.setNightMode(true);
                roadbookView.loadPages();
                roadbookMenuNightMode.setText(R.string.roadbookMenu_Day_Mode);
            } else {
                roadbookView.setNightMode(false);
                roadbookView.loadPages();
                roadbookMenuNightMode.setText(R.string.roadbookMenu_Night_Mode);
            }
        });
    }

    // UPDATE UI WITH IMAGE GPS
    private void updateUIwithImageGpsForSpeed() {
        // Status 2 hides the GPS icon, and any other status shows it.
        if (deviceBLE.status == 2)
            mainActivity.runOnUiThread(() -> imgRoadbookGps.setVisibility(View.GONE));
        else
            mainActivity.runOnUiThread(() -> imgRoadbookGps.setVisibility(View.VISIBLE));
    }

    // Update UI Touch Enabled
    private void updateUIwithTouchEnable(boolean enable) {
        // Runs on the calling thread and shows a toast on every call, including the calls from
        // each render callback and from each close.
        Log.d(TAG, "updateUIwithTouchEnable...");
        if (enable) {
            Toasty.warning(context, R.string.Touch_RB_Enabled, Toast.LENGTH_SHORT).show();
            roadbookMenuDisableTouch.setText(R.string.roadbookMenu_Disable_Touch);
        } else {
            Toasty.warning(context, R.string.Touch_RB_Disabled, Toast.LENGTH_SHORT).show();
            roadbookMenuDisableTouch.setText(R.string.roadbookMenu_Enable_Touch);
        }
        roadbookView.setEnabled(enable);
        roadbookView.loadPages();
    }

    public void updateUIwithControllerInfo() {
        mainActivity.runOnUiThread(() -> {
            // Ids other than the two listed keep the previous image. Visibility then toggles, so a
            // second press hides the image.
            switch (controller.id) {
                case Controller.CONTROLLER_BARBUTTONS:
                    imageControllerInfo.setImageResource(R.drawable.img_controller_barbuttons_page_roadbook);
                    break;
                case Controller.CONTROLLER_JOYMAP:
                    imageControllerInfo.setImageResource(R.drawable.img_controller_joymap_page_roadbook);
            }
            if (imageControllerInfo.getVisibility() == View.VISIBLE)
                imageControllerInfo.setVisibility(View.GONE);
            else if (imageControllerInfo.getVisibility() == View.GONE)
                imageControllerInfo.setVisibility(View.VISIBLE);
        });
    }

    private void hideUIwithControllerInfo() {
        mainActivity.runOnUiThread(() -> {
            // Only hides. An image that is GONE or INVISIBLE is left alone.
            if (imageControllerInfo.getVisibility() == View.VISIBLE)
                imageControllerInfo.setVisibility(View.GONE);
        });
    }

    private void updateUIwithMenu() {
        Log.d(TAG, "updateUIwithMenu...");
        mainActivity.runOnUiThread(() -> {
            // Highlights the selected entry in white and the rest in light grey. Entries 0 to 2
            // scroll the menu to the Open entry's top, entries 6 to 8 scroll it to the Hide
            // entry's bottom, and 3 to 5 leave the scroll position as it is. A value outside 0 to
            // 8 changes nothing.
            switch (menuItemSelected) {
                case MENU_ITEM_OPEN_RB:
                    roadbookMenu.smoothScrollTo(0, roadbookMenuOpen.getTop());
                    roadbookMenuOpen.setTextColor(context.getColor(R.color.colorWhite));
                    roadbookMenuDisableTouch.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripTotal.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripPartial.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSettings.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuNightMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuLayoutMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_DISABLE_TOUCH_RB:
                    roadbookMenu.smoothScrollTo(0, roadbookMenuOpen.getTop());
                    roadbookMenuOpen.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuDisableTouch.setTextColor(context.getColor(R.color.colorWhite));
                    roadbookMenuSetTripTotal.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripPartial.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSettings.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuNightMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuLayoutMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_RESET_TRIP_TOTAL:
                    roadbookMenu.smoothScrollTo(0, roadbookMenuOpen.getTop());
                    roadbookMenuOpen.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuDisableTouch.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripTotal.setTextColor(context.getColor(R.color.colorWhite));
                    roadbookMenuSetTripPartial.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSettings.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuNightMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuLayoutMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_RESET_TRIP_PARTIAL:
                    roadbookMenuOpen.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuDisableTouch.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripTotal.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripPartial.setTextColor(context.getColor(R.color.colorWhite));
                    roadbookMenuSettings.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuNightMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuLayoutMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_SETTINGS:
                    roadbookMenuOpen.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuDisableTouch.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripTotal.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripPartial.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSettings.setTextColor(context.getColor(R.color.colorWhite));
                    roadbookMenuNightMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuLayoutMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_NIGHT_MODE:
                    roadbookMenuOpen.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuDisableTouch.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripTotal.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripPartial.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSettings.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuNightMode.setTextColor(context.getColor(R.color.colorWhite));
                    roadbookMenuLayoutMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_LAYOUT_MODE:
                    roadbookMenu.smoothScrollTo(0, roadbookMenuHideMenu.getBottom());
                    roadbookMenuOpen.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuDisableTouch.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripTotal.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripPartial.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSettings.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuNightMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuLayoutMode.setTextColor(context.getColor(R.color.colorWhite));
                    roadbookMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_CONTROLLER_INFO:
                    roadbookMenu.smoothScrollTo(0, roadbookMenuHideMenu.getBottom());
                    roadbookMenuOpen.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuDisableTouch.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripTotal.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripPartial.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSettings.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuNightMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuLayoutMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuControllerInfo.setTextColor(context.getColor(R.color.colorWhite));
                    roadbookMenuHideMenu.setTextColor(context.getColor(R.color.colorLightGrey));
                    break;
                case MENU_ITEM_HIDE_MENU:
                    roadbookMenu.smoothScrollTo(0, roadbookMenuHideMenu.getBottom());
                    roadbookMenuOpen.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuDisableTouch.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripTotal.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSetTripPartial.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuSettings.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuNightMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuLayoutMode.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuControllerInfo.setTextColor(context.getColor(R.color.colorLightGrey));
                    roadbookMenuHideMenu.setTextColor(context.getColor(R.color.colorWhite));
                    break;
            }
        });
    }
}
