/*
 * Exercises the roadbook page under Robolectric: opening a PDF from the document picker or from a
 * cloud URL, the speed and heading readouts fed from GPS, the layout-mode button, touch and
 * night-mode toggles, and the trip master dialogs and adjust buttons. Each test commits
 * ACTIVE_PAGE and one setting to the default preferences, launches the activity through AppHost
 * and works on views found inside the roadbook fragment. Work queued on the location and BLE
 * services' private handlers is run by idling their loopers through reflection. Network downloads
 * are awaited by polling, with toasts as the signal of failure.
 */
package com.garbelix.myride.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.activity.MainActivityTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.StandInServers;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class RoadbookFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;

    /**
     * Committed before launch so the fragment starts on the roadbook page with the given setting
     * already read.
     */
    private void start(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ACTIVE_PAGE", MainActivity.PAGE_ROADBOOK).putInt(key, value).commit();
        activity = AppHost.launch(AppHost.launcherIntent()).get();
    }

    private <T extends View> T view(int id) {
        // Searches only inside the roadbook fragment's view; requireView throws if the fragment
        // has no view yet.
        return activity.roadbookFragment.requireView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Runs what BleService has queued, then the broadcasts it sent. */
    private static void idleBle() {
        // handlerBLE is private, hence the reflection; its looper runs before the main one so the
        // broadcasts it sends are delivered in the second idle.
        shadowOf(((Handler) ReflectionHelpers.getField(AppHost.bleService, "handlerBLE")).getLooper()).idle();
        idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times 25 ms apart, about five seconds, idling the main looper each
        // round.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The EditText a dialog shows as its view. */
    private static EditText input(AlertDialog dialog) {
        return (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void localPickerCopiesThePdfIntoTheRoadbookFolderAndShowsTheViewer() {
        start("LAYOUT_MODE_ROADBOOK", 4);
        click(R.id.txtRoadbookOpen);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);    // LOCAL
        // The positive choice starts a document picker limited to PDFs; the test reads the started
        // intent rather than showing a picker.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(MainActivity.MIME_PDF, picker.getType());

        Uri uri = MainActivityTest.offer("rally.pdf", "%PDF-1.4");
        // receiveResult hands the Uri back as the picker's result, as a user's choice would be
        // returned.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        // The file is copied under its own name into the roadbook folder and the viewer replaces
        // the open prompt.
        assertTrue(new File(MainActivity.folderRoadBook, "rally.pdf").isFile());
        assertEquals(View.VISIBLE, view(R.id.roadbookView).getVisibility());
        assertEquals(View.GONE, view(R.id.txtRoadbookOpen).getVisibility());
    }

    @Test
    public void cloudDownloadSavesTheFileAndAMissingOrOutsideNameShowsNoFile() throws Exception {
        File cloud = tmp.newFolder("cloud");
        Files.write(new File(cloud, "stage1.pdf").toPath(), "%PDF-1.4".getBytes());
        // The server serves the temporary root, so cloud/stage1.pdf is reachable under the URL
        // ending in cloud/.
        HttpServer server = StandInServers.startFiles(0, tmp.getRoot().toPath());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("RB_CLOUD_URL", StandInServers.url(server) + "cloud/").commit();
        start("LAYOUT_MODE_ROADBOOK", 4);
        String noFile = activity.getString(R.string.Dialog_Roadbook_Cloud_NoFile);
        try {
            downloadFromCloud("stage9.pdf");             // not on the server: 404
            await(() -> noFile.equals(ShadowToast.getTextOfLatestToast()));
            // Clears the recorded toasts so the next check sees only a new one.
            ShadowToast.reset();
            downloadFromCloud("../cloud/stage1.pdf");    // outside the roadbook folder: no request
            // Asserted at once with no polling: the name is turned down before any network work.
            assertEquals(noFile, ShadowToast.getTextOfLatestToast());

            downloadFromCloud("stage1.pdf");
            File downloaded = new File(MainActivity.folderRoadBook, "stage1.pdf");
            // 8 bytes is the length of %PDF-1.4, so the whole body was written before the viewer
            // opened.
            await(() -> downloaded.length() == 8 && view(R.id.roadbookView).getVisibility() == View.VISIBLE);
            // Only the good file is in the folder: the 404 and the turned-down name left nothing
            // behind.
            assertEquals(1, MainActivity.folderRoadBook.list().length);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cloudDownloadDroppedBeforeItsBodyShowsTheErrorAndLeavesNoFile() throws Exception {
        // Bound to loopback with a backlog of 1; the thread below serves a single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // answers 200 with a chunked body, then drops the connection before the first chunk
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    // One read takes the request, up to 4096 bytes, without parsing it.
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("RB_CLOUD_URL", "http://127.0.0.1:" + server.getLocalPort() + "/cloud/").commit();
            start("LAYOUT_MODE_ROADBOOK", 4);
            String error = activity.getString(R.string.DOWNLOAD_Error);
            downloadFromCloud("stage2.pdf");
            await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            // The failed download leaves no partial file.
            assertFalse(new File(MainActivity.folderRoadBook, "stage2.pdf").exists());
        }
    }

    private void downloadFromCloud(String name) {
        click(R.id.roadbookMenuOpen);
        // The negative button is the cloud source; the name dialog it opens is the latest dialog.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);    // CLOUD
        AlertDialog nameDialog = dialog();
        input(nameDialog).setText(name);
        press(nameDialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void speedShowsInMphWithImperialUnitsAndCapFollowsTheGpsHeading() {
        start("UNITS_DISTANCE", 1);
        // 27.78 m/s is 100 km/h: BleService takes the GPS speed while no device is connected.
        Location fix = new Location("gps");
        // Location speed is in metres per second.
        fix.setSpeed(27.78f);
        fix.setBearing(271.6f);
        AppHost.locationService.onLocationChanged(fix);
        // The location handler, the main looper and then the BLE handler run in that order, so the
        // speed reaches the BLE service before its broadcast is delivered.
        shadowOf(((Handler) ReflectionHelpers.getField(AppHost.locationService, "handlerLocation")).getLooper()).idle();
        idle();
        idleBle();

        // 27.78 m/s is 100 km/h, 62.14 mph, shown as 62.
        assertEquals("62", text(R.id.txtRoadbookSpeed));
        // A bearing of 271.6 degrees rounds to 272.
        assertEquals("272", text(R.id.txtRoadbookCap));
    }

    @Test
    public void layoutModesCycleOneToFiveAndMultiWindowKeepsFourAndFive() {
        start("LAYOUT_MODE_ROADBOOK", 2);
        // From mode 2 one click reaches mode 3, where the speedometer is hidden and the partial
        // trip shows.
        click(R.id.roadbookMenuLayoutMode);
        assertEquals(View.GONE, view(R.id.cardViewRoadBookSpeedo).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.cardViewRoadBookTripPartial).getVisibility());
        click(R.id.roadbookMenuLayoutMode);
        click(R.id.roadbookMenuLayoutMode);
        assertEquals(activity.getString(R.string.roadbookMenu_Layout_Mode5), text(R.id.roadbookMenuLayoutMode));
        assertEquals(View.GONE, view(R.id.cardViewRoadBookTripTotal).getVisibility());
        // Mode 5 wraps to 1, and the new mode is saved to preferences.
        click(R.id.roadbookMenuLayoutMode);
        assertEquals(View.VISIBLE, view(R.id.cardViewRoadBookSpeedo).getVisibility());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("LAYOUT_MODE_ROADBOOK", 0));

        shadowOf(activity).setInMultiWindowMode(true);
        // In multi-window mode the click from 1 goes to 4, and the next two clicks end on 4 again,
        // so only 4 and 5 alternate.
        click(R.id.roadbookMenuLayoutMode);
        assertEquals(activity.getString(R.string.roadbookMenu_Layout_Mode4), text(R.id.roadbookMenuLayoutMode));
        click(R.id.roadbookMenuLayoutMode);
        click(R.id.roadbookMenuLayoutMode);
        assertEquals(activity.getString(R.string.roadbookMenu_Layout_Mode4), text(R.id.roadbookMenuLayoutMode));
    }

    @Test
    public void touchTogglesTheViewerAndNightModeWaitsForARenderedRoadbook() {
        start("LAYOUT_MODE_ROADBOOK", 4);
        click(R.id.roadbookMenuDisableTouch);
        // Disabling touch disables the viewer, shows a toast and flips the label to enable.
        assertFalse(view(R.id.roadbookView).isEnabled());
        assertEquals(activity.getString(R.string.Touch_RB_Disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.roadbookMenu_Enable_Touch), text(R.id.roadbookMenuDisableTouch));
        click(R.id.roadbookMenuDisableTouch);
        // A second click enables the viewer again.
        assertTrue(view(R.id.roadbookView).isEnabled());

        click(R.id.roadbookMenuNightMode);
        // With no roadbook rendered, the label still reads night mode after the click.
        assertEquals(activity.getString(R.string.roadbookMenu_Night_Mode), text(R.id.roadbookMenuNightMode));
    }

    @Test
    public void tripmasterStepFromSettingsAdjustsBothTripsAndTheDialogsSetAndReset() {
        start("LAYOUT_MODE_ROADBOOK", 1);
        click(R.id.roadbookMenuSettings);
        AlertDialog settings = dialog();
        ((EditText) settings.findViewById(R.id.dialogRoadbookSettings_RbProgressInput)).setText("300");
        ((EditText) settings.findViewById(R.id.dialogRoadbookSettings_TripMasterProgressInput)).setText("250");
        ShadowToast.reset();
        press(settings, AlertDialog.BUTTON_POSITIVE);
        // No roadbook is loaded, so the scroll step is dropped and only the trip master step is taken.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.SetTripMasterProgress) + ": 250", ShadowToast.getTextOfLatestToast());
        // a step too large for an int is no number: SET keeps the step
        click(R.id.roadbookMenuSettings);
        settings = dialog();
        ((EditText) settings.findViewById(R.id.dialogRoadbookSettings_TripMasterProgressInput)).setText("99999999999");
        ShadowToast.reset();
        press(settings, AlertDialog.BUTTON_POSITIVE);
        // No toast: the value fails int parsing and the step stays 250.
        assertEquals(0, ShadowToast.shownToastCount());

        click(R.id.btnRoadbookTripPartialAdjustPlus);
        idleBle();
        // One plus adds the 250 step, shown as 0.25 on both trips.
        assertEquals("0.25", text(R.id.txtRoadbookTripTotal));
        assertEquals("0.25", text(R.id.txtRoadbookTripPartial));

        click(R.id.roadbookMenuSetTripTotal);
        input(dialog()).setText("12.5");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        click(R.id.btnRoadbookTripTotalAdjustMinus);
        idleBle();
        // 12.5 minus the 0.25 step is 12.25.
        assertEquals("12.25", text(R.id.txtRoadbookTripTotal));
        assertEquals("0.00", text(R.id.txtRoadbookTripPartial));

        // A long press on total plus resets the total to zero with its own toast.
        view(R.id.btnRoadbookTripTotalAdjustPlus).performLongClick();
        idleBle();
        assertEquals("0.00", text(R.id.txtRoadbookTripTotal));
        assertEquals(activity.getString(R.string.resetTripTotal), ShadowToast.getTextOfLatestToast());

        click(R.id.roadbookMenuSetTripPartial);
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);    // RESET
        // RESET zeroes the partial trip, so one plus shows exactly one step again.
        click(R.id.btnRoadbookTripPartialAdjustPlus);
        idleBle();
        assertEquals("0.25", text(R.id.txtRoadbookTripPartial));
    }
}
