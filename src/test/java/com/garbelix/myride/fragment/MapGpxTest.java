/*
 * Robolectric tests of the map page's GPX list. GPX content reaches the app three ways: written
 * into the app's gpx folder, picked through the content resolver, or served over HTTP by a local
 * server. The tests check the list rows, the loaded layers, the files on disk and the toasts.
 * Loading runs off the main thread, so checks go through waitFor, which polls a condition while
 * idling the main looper. Rows are read by rows(), which first idles for 100 ms. Each test
 * launches MainActivity on the map page with the GPX dialog open and keeps it in a.
 */
package com.garbelix.myride.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.osmand.gpx.GPXUtilities;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.marker.ItemizedLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServers;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MapGpxTest {
    // Two waypoints, one without a name, and a track of two 0.1 degree segments (11.1 km each)
    private static final String ALPS = "<wpt lat=\"47.6\" lon=\"11.3\"><name>Kesselberg</name><sym>Gas Station</sym></wpt><wpt lat=\"47.5\" lon=\"11.2\"/>"
            + "<trk><name>Pass</name><trkseg><trkpt lat=\"47.0\" lon=\"11.0\"/><trkpt lat=\"47.1\" lon=\"11.0\"/></trkseg>"
            + "<trkseg><trkpt lat=\"47.3\" lon=\"11.0\"/><trkpt lat=\"47.4\" lon=\"11.0\"/></trkseg></trk>";
    /**
     * One track with a single 0.1 degree segment, listed as 11 km.
     */
    private static final String LAKE = "<trk><name>Lake</name><trkseg><trkpt lat=\"47.9\" lon=\"11.3\"/><trkpt lat=\"48.0\" lon=\"11.3\"/></trkseg></trk>";
    /**
     * Set by launch and read by every helper.
     */
    private MainActivity a;

    @Test
    public void gpxFilesLoadAtStartWithOneRowPerTrackAndEveryWaypoint() throws Exception {
        // Written under files/gpx before launch, so both files are found at start.
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gpx/alps.gpx"), ALPS);
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gpx/fuel.gpx"), "<wpt lat=\"47.7\" lon=\"11.4\"/>");
        launch();
        // Each file gives a name row, one WayPoints row with its count and one row per track with
        // the rounded length, e.g. two 11.1 km segments giving 22 km.
        waitFor(() -> rows().equals(List.of("alps.gpx", "WayPoints (2)", "Pass 22 km", "fuel.gpx", "WayPoints (1)")));
        assertTrue(new File(MainActivity.folderGPX, "fuel.gpx").exists());     // a file of waypoints only is kept
        // Indexes in items() follow the rows: 1 is the alps waypoints item and 2 its track.
        MapFragment.GpxItem waypoints = items().get(1), track = items().get(2);
        // Both waypoints get a marker.
        assertEquals(2, ((ItemizedLayer) ReflectionHelpers.getField(waypoints, "gpxWayPointsLayer")).size());
        assertEquals(1, ((ItemizedLayer) ReflectionHelpers.getField(waypoints, "gpxWayPointsTextLayer")).size());   // labels of named ones

        // The visibility switch on the track row disables that track's layer.
        row(2).findViewById(R.id.switchNavGpxItemVisible).performClick();
        assertFalse(track.gpxTrackLayer.isEnabled());
    }

    @Test
    public void swipeDeletesAFileColourChangeRewritesItAndDeleteAllClearsTheFolder() throws Exception {
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gpx/alps.gpx"), ALPS);
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gpx/lake.gpx"), LAKE);
        launch();
        // alps gives three rows and lake two.
        waitFor(() -> rows().size() == 5);

        RecyclerView list = a.findViewById(R.id.recyclerViewNavGpxTracks);
        // Vertical centre of the first row, the alps file header.
        float y = row(0).getY() + row(0).getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Drags from x 20 to 1020 in 21 events, 50 px and 50 ms apart: one down, 19 moves, one up.
        for (int x = 0; x <= 1000; x += 50)
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + x, x == 0 ? MotionEvent.ACTION_DOWN : x == 1000 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 20 + x, y, 0));
        // Swiping the file row removes the file with its waypoint and track rows and deletes it
        // from disk.
        waitFor(() -> rows().equals(List.of("lake.gpx", "Lake 11 km")));
        assertFalse(new File(MainActivity.folderGPX, "alps.gpx").exists());

        // Row 1 is the lake track; confirming the colour dialog writes a color element into the
        // file off the main thread.
        row(1).findViewById(R.id.viewNavGpxItemColor).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // read gives an empty array while the file can't be read, so the poll just tries again.
        waitFor(() -> new String(read(new File(MainActivity.folderGPX, "lake.gpx"))).contains("<color>"));
        int colour = items().get(1).track.getColor(0);
        // Reloading the file gives the same colour; getColor's argument is a default, passed as
        // ~colour so a missing colour can never match.
        assertEquals(colour, GPXUtilities.loadGPXFile(new File(MainActivity.folderGPX, "lake.gpx")).tracks.get(0).getColor(~colour));

        // Delete all empties both the list and the folder and announces it with a toast.
        a.findViewById(R.id.btnNavGpxDeleteAll).performClick();
        assertEquals(a.getString(R.string.GPX_Track_Delete), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), rows());
        assertEquals(0, MainActivity.folderGPX.list().length);
    }

    @Test
    public void gpxImportsFromThePickerAndTheServerAndReportsAMissingFile() throws Exception {
        // A temp directory holding gpx/remote.gpx is served over HTTP, with port 0 picking a free
        // port.
        Path served = Files.createTempDirectory("served");
        write(served.resolve("gpx/remote.gpx").toFile(), LAKE);
        HttpServer files = StandInServers.startFiles(0, served);
        // The remote folder URL preference points at the server's gpx path.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("GPX_FOLDER_URL", StandInServers.url(files) + "gpx/").commit();
        launch();

        Uri picked = Uri.parse("content://documents/picked.gpx");
        // A one-row cursor supplies the display name, which the list then shows as picked.gpx.
        RoboCursor name = new RoboCursor();
        name.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        name.setResults(new Object[][]{{"picked.gpx"}});
        shadowOf(a.getContentResolver()).setCursor(picked, name);
        // The picked document's content is the alps GPX, wrapped by gpx().
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(gpx(ALPS).getBytes()));
        a.findViewById(R.id.btnNavGpxImport).performClick();
        // Import shows a toast and starts a picker for a result.
        assertEquals(a.getString(R.string.GPX_Select_Track_File), ShadowToast.getTextOfLatestToast());
        // Answers that picker with the picked uri.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> rows().equals(List.of("picked.gpx", "WayPoints (2)", "Pass 22 km")));

        importRemote("remote.gpx");
        waitFor(() -> rows().equals(List.of("picked.gpx", "WayPoints (2)", "Pass 22 km", "remote.gpx", "Lake 11 km")));
        // A file the server lacks gives the no-file toast, and nothing is left on disk.
        importRemote("missing.gpx");
        waitFor(() -> a.getString(R.string.Dialog_NavGpx_Import_NoFile).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(MainActivity.folderGPX, "missing.gpx").exists());
        files.stop(0);
    }

    @Test
    public void remoteImportFromAnUnreachableServerShowsTheErrorWithoutACrash() throws Exception {
        // Stopping the server straight after starting leaves its URL with nothing listening.
        HttpServer files = StandInServers.startFiles(0, Files.createTempDirectory("served"));
        files.stop(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("GPX_FOLDER_URL", StandInServers.url(files) + "gpx/").commit();
        launch();
        // as on a device, an exception on any thread ends the app
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Kept so the handler is restored in finally even if waiting fails.
        Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            importRemote("remote.gpx");
            waitFor(() -> a.getString(R.string.DOWNLOAD_Error).equals(ShadowToast.getTextOfLatestToast()));
            Thread.sleep(200);                      // the download thread's last step follows the toast
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(hostHandler);
        }
        // No exception reached the handler from any thread.
        assertEquals("[]", crashes.toString());
        // A failed download leaves no file behind.
        assertFalse(new File(MainActivity.folderGPX, "remote.gpx").exists());
    }

    /** Starts the app on the map page with the GPX dialog open. */
    private void launch() {
        // commit writes synchronously, so the page is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ACTIVE_PAGE", MainActivity.PAGE_MAP).commit();
        a = AppHost.launch(AppHost.launcherIntent()).get();
        a.findViewById(R.id.btnNavGpx).performClick();
    }

    private void importRemote(String name) {
        // Opens the remote import dialog, types the name into the EditText that is the first child
        // of the dialog's custom container, and confirms.
        a.findViewById(R.id.btnNavGpxImportRemote).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String gpx(String content) {
        // Wraps the content in a GPX 1.1 root element.
        return "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">" + content + "</gpx>";
    }

    private static void write(File file, String content) throws Exception {
        // Creates the gpx folder on first use.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), gpx(content).getBytes());
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private List<MapFragment.GpxItem> items() {
        // Reads the fragment's private gpxItemList by reflection; indexes follow row order.
        return ReflectionHelpers.getField(a.mapFragment, "gpxItemList");
    }

    private View row(int index) {
        // Only laid-out children are counted, so rows outside the visible area would be missing.
        return ((RecyclerView) a.findViewById(R.id.recyclerViewNavGpxTracks)).getChildAt(index);
    }

    /** The rows of the GPX list: name, and length when shown. */
    private List<String> rows() {
        // Advances the main looper 100 ms first, so pending list updates are bound before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) a.findViewById(R.id.recyclerViewNavGpxTracks)).getChildCount(); i++) {
            TextView size = row(i).findViewById(R.id.txtNavGpxItemSize);
            // A row reads as its name, plus a space and the size when the size view is visible,
            // e.g. Pass 22 km.
            rows.add(((TextView) row(i).findViewById(R.id.txtNavGpxItemName)).getText() + (size.getVisibility() == View.VISIBLE ? " " + size.getText() : ""));
        }
        return rows;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each time; the
        // final assert fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
