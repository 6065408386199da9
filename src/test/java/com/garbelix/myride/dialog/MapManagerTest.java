/*
 * Robolectric tests that drive the map manager dialog of MainActivity against a local HTTP file
 * server, covering continent navigation, download, language choice, delete and failed downloads.
 * Each test must call openMapManager first: it writes preferences, launches the activity, starts
 * the server, points every map's urls at it and fills the fields a and server that the other
 * helpers read. row, toggle and dismiss click a row's switch through its confirmation dialog.
 * waitFor polls because downloads finish off the main thread, and layers and mapFiles inspect what
 * the map view holds.
 */
package com.garbelix.myride.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.fragment.MapFragment;
import com.garbelix.myride.item.MapItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServers;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MapManagerTest {
    /**
     * Null until openMapManager launches the activity; layers and mapFiles read the map view
     * through it.
     */
    private MainActivity a;
    /**
     * Kept so a test can stop the server and make downloads fail to connect.
     */
    private HttpServer server;

    /** Starts the app and points every map of the list at the stand-in file server serving the folder. */
    private Dialog openMapManager(Path mapsFolder) throws Exception {
        // Written with commit so both values are stored before the activity is launched on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ACTIVE_PAGE", MainActivity.PAGE_MAP).putBoolean("NO_MAPS_NO_ASK_AGAIN", true).commit();
        a = AppHost.launch(AppHost.launcherIntent()).get();
        // Port 0 lets the system choose a free port, and url(server) then builds the base address
        // from it.
        server = StandInServers.startFiles(0, mapsFolder);
        for (MapItem m : MapFragment.mapList)
            m.url = m.url2 = StandInServers.url(server) + m.fileName + ".map";
        a.findViewById(R.id.mapMenuMapsManager).performClick();
        // Runs the posted fragment transaction so findFragmentByTag can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ((MapManagerDialog) a.getSupportFragmentManager().findFragmentByTag(MapManagerDialog.TAG_MAP_MANAGER)).getDialog();
    }

    /** The row's view as now bound (a changed row gets a new view). */
    private static View row(Dialog manager, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // fetch the row again after every change.
        return ((RecyclerView) manager.findViewById(R.id.recyclerViewMaps)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the row's switch and answers its confirmation dialog with the given button. */
    private static void toggle(View row, int button) {
        row.findViewById(R.id.switchMapDownload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the handlers that the button posted finish before the caller checks the row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row's switch and leaves its confirmation dialog with back. */
    private static void dismiss(View row) {
        row.findViewById(R.id.switchMapDownload).performClick();
        // Back cancels the confirmation, so the switch must keep its earlier state.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds, and each round idles the looper so toasts
        // posted by the download thread are shown.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true within the limit.
        assertTrue(done.getAsBoolean());
    }

    private List<Layer> layers() {
        return ((MapView) a.findViewById(R.id.mapView)).map().layers();
    }

    private int mapFiles() {
        // Reads the private list mapFileTileSources of the tile source in layer 1 by reflection,
        // and its size is the number of map files loaded.
        return ((List<?>) ReflectionHelpers.getField(((VectorTileLayer) layers().get(1)).getTileSource(), "mapFileTileSources")).size();
    }

    @Test
    public void continentsDownloadLanguageAndDeleteOfAMap() throws Exception {
        Path folder = Files.createTempDirectory("maps");
        // The server serves this folder, so only croatia.map can be downloaded.
        Files.copy(getClass().getResourceAsStream("/maps/croatia.map"), folder.resolve("croatia.map"));
        Dialog manager = openMapManager(folder);
        Button button = manager.findViewById(R.id.button_MapManager);
        // The button shows Close on the continent list and Back inside a continent.
        assertEquals(a.getString(R.string.button_CLOSE), button.getText().toString());
        manager.findViewById(R.id.btnAreaEurope).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.button_BACK), button.getText().toString());
        assertEquals(3, ((RecyclerView) manager.findViewById(R.id.recyclerViewMaps)).getAdapter().getItemCount());
        assertEquals("Croatia", ((TextView) row(manager, 0).findViewById(R.id.txtMapName)).getText().toString());
        assertEquals(1, mapFiles());
        // Copied now so the list can be compared after the download reloads the map.
        List<Layer> held = new ArrayList<>(layers());
        dismiss(row(manager, 0));
        // Dismissing the download prompt leaves the map not downloaded.
        assertFalse(((SwitchCompat) row(manager, 0).findViewById(R.id.switchMapDownload)).isChecked());

        toggle(row(manager, 0), DialogInterface.BUTTON_POSITIVE);   // download
        File map = new File(MainActivity.folderDefault, "croatia.map");
        // The completion toast is the DOWNLOAD_Completed text, then ": " and the map name.
        waitFor(() -> (a.getString(R.string.DOWNLOAD_Completed) + ": Croatia").equals(ShadowToast.getTextOfLatestToast()));
        // The whole file arrived: its size matches the served copy.
        assertEquals(Files.size(folder.resolve("croatia.map")), map.length());
        View croatia = row(manager, 0);
        assertEquals(100, ((ProgressBar) croatia.findViewById(R.id.progressBarMapDownload)).getProgress());
        assertEquals(View.VISIBLE, croatia.findViewById(R.id.btnMapLanguage).getVisibility());
        assertEquals(2, mapFiles());                        // the map was reloaded with the new file
        assertEquals(held, layers());                       // and keeps what it held

        croatia.findViewById(R.id.btnMapLanguage).performClick();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) languages.findViewById(R.id.pickerMapLanguages)).setValue(3);
        languages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, MapFragment.mapListPrefs.stream().filter(p -> p.fileName.equals("croatia")).findFirst().get().languageId);
        assertEquals(3, MapFragment.mapList.stream().filter(m -> m.fileName.equals("croatia")).findFirst().get().languageId);

        // Dismissing the delete prompt keeps the switch checked and the file on disk.
        dismiss(row(manager, 0));
        assertTrue(((SwitchCompat) row(manager, 0).findViewById(R.id.switchMapDownload)).isChecked());
        assertTrue(map.exists());
        toggle(row(manager, 0), DialogInterface.BUTTON_POSITIVE);   // delete
        assertFalse(map.exists());
        assertFalse(((SwitchCompat) row(manager, 0).findViewById(R.id.switchMapDownload)).isChecked());
        // After the delete the count drops back from 2 to 1.
        assertEquals(1, mapFiles());

        button.performClick();                              // back to the continents, then close
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.button_CLOSE), button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isShowing());
    }

    @Test
    public void missingFileAndUnreachableServerLeaveTheMapNotDownloaded() throws Exception {
        // The folder is empty, so the server answers 404 for every map.
        Dialog manager = openMapManager(Files.createTempDirectory("maps"));
        manager.findViewById(R.id.btnAreaEurope).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        toggle(row(manager, 1), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> a.getString(R.string.DOWNLOAD_Error_404).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwitchCompat) row(manager, 1).findViewById(R.id.switchMapDownload)).isChecked());

        // stop(0) closes the server without delay, so the next download cannot connect and shows
        // the general error instead of 404.
        server.stop(0);
        toggle(row(manager, 1), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> a.getString(R.string.DOWNLOAD_Error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwitchCompat) row(manager, 1).findViewById(R.id.switchMapDownload)).isChecked());
        // Neither failure leaves a partial file whose name starts with portugal in the default
        // folder.
        assertEquals(0, MainActivity.folderDefault.listFiles((dir, name) -> name.startsWith("portugal")).length);
        assertTrue(MapFragment.mapListDialogResponses.isEmpty());
    }
}
