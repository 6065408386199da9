package com.garbelix.myride.fragment;

import static android.content.Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.adapter.AppListAdapter;
import com.garbelix.myride.item.AppItem;
import com.garbelix.myride.utils.Utils;

import es.dmoral.toasty.Toasty;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Grid of apps in one of two modes chosen by the ARG_APPS argument: all installed apps
 * (INSTALLED_APPS) or only the apps the user has selected (SELECTED_APPS).
 */
public class AppsFragment extends Fragment {

    private static final String TAG = AppsFragment.class.getSimpleName();

    // Instance of shared preferences
    private static SharedPreferences prefs;
    // Filter "installed app" or "selected apps"
    private String filterAppsToList;
    /**
     * Values for the ARG_APPS argument. SELECTED_APPS is also the SharedPreferences key under
     * which the selected package names are stored as a JSON array.
     */
    public static final String INSTALLED_APPS = "INSTALLED_APPS";
    public static final String SELECTED_APPS  = "SELECTED_APPS";
    private static final String ARG_APPS      = "APPS";

    // Package names of selected apps
    private ArrayList<String> selectedAppsPackageName = new ArrayList<>();
    // Adapter
    private ArrayList<AppItem> listApps = new ArrayList<>();
    private AppListAdapter appListAdapter;

    // Instance of MainActivity
    private MainActivity mainActivity;
    private Context context;

    // GUI
    private ImageView    imageLogo  = null;
    private GridView     gridViewApps       = null;
    private ProgressBar  progressBarInstalledApps  = null;

    private ActivityResultLauncher<PickVisualMediaRequest> resultActivityLauncherACTION_IMPORT_LOGO_FILE;

    public AppsFragment() {}

    /**
     * Create instances through this method. The filter lives in the arguments Bundle, so it is
     * kept when the system re-creates the fragment, while plain fields would be lost.
     */
    public static AppsFragment newInstance(String filterAppsToList) {
        AppsFragment fragment = new AppsFragment();

        Bundle args =  new Bundle();
        args.putString(ARG_APPS, filterAppsToList);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context     = context;
        // This cast ties the fragment to MainActivity; attaching it to any other host throws
        // ClassCastException.
        this.mainActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments filterAppsToList stays null, and the filterAppsToList.equals() calls
        // in the tap listener and onResume need it to be non-null.
        if (getArguments() != null) {
            filterAppsToList = getArguments().getString(ARG_APPS);
        }

        Log.d(TAG, "onCreate..." + filterAppsToList);

        // Register this fragment in MainActivity when it lists the installed apps
        if (Objects.equals(filterAppsToList, INSTALLED_APPS)) {
            mainActivity.appsFragment = this;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The last two arguments ensure LayoutParams are inflated properly.
        View view = inflater.inflate(R.layout.fragment_apps, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Referencing UI elements
        progressBarInstalledApps = view.findViewById(R.id.progressBarInstalledApps);

        imageLogo = view.findViewById(R.id.imageLogoFragmentApps);
        // Long press toggles a custom logo. If folderLogo holds no file, the image picker opens;
        // otherwise the stored files are deleted and the default logo is shown again.
        imageLogo.setOnLongClickListener(view1 -> {

            // Check if files exists
            List<DocumentFile> files = Utils.listOfFiles(DocumentFile.fromFile(MainActivity.folderLogo), ".*");
            if (files.isEmpty()) {
                // Activate ActivityResultLauncher for import LOGO file
                resultActivityLauncherACTION_IMPORT_LOGO_FILE.launch(
                        new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build()
                );

            } else {
                Utils.deleteFiles(DocumentFile.fromFile(MainActivity.folderLogo), ".*");
                updateUIwithLogo();
            }

            // Returning false reports the long click as not consumed.
            return false;
        });

        gridViewApps = view.findViewById(R.id.gridViewApps);
        // A tap launches the app in the way the current mode allows. An item with a null start
        // intent ignores the tap.
        gridViewApps.setOnItemClickListener((adapter_view, view1, position, id) -> {
            Log.d(TAG, "OnItemClick...item: " + position);

            Intent appStartIntent = listApps.get(position).getAppStartIntent();

            if (appStartIntent != null) {
                if (filterAppsToList.equals(INSTALLED_APPS)) {
                    try {
                        startActivity(appStartIntent);

                    } catch (Exception e) {
                        Log.e(TAG, "Error on open app: " + e);
                        Toasty.error(context, context.getString(R.string.Apps_OpenError), Toast.LENGTH_LONG).show();
                    }

                } else if (filterAppsToList.equals(SELECTED_APPS)) {
                    // If Android 13 or greater is installed
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On API 33+ in the selected-apps grid the user picks: YES opens the app
                        // adjacent to this one, NO starts it normally, CANCEL only closes the
                        // dialog.
                        new MaterialAlertDialogBuilder(mainActivity, R.style.AlertDialog)
                                .setTitle(R.string.Apps_SplitMode)
                                .setPositiveButton(context.getString(R.string.button_YES), (dialogInterface, i1) -> {
                                    // Enabling split-screen mode flag
                                    Intent adjacentIntent = new Intent(appStartIntent).setFlags(FLAG_ACTIVITY_LAUNCH_ADJACENT | FLAG_ACTIVITY_NEW_TASK);

                                    try {
                                        startActivity(adjacentIntent);

                                    } catch (Exception e) {
                                        // Dialog button callbacks run on the main thread, so
                                        // runOnUiThread shows this toast at once.
                                        mainActivity.runOnUiThread(() -> Toasty.error(context, context.getString(R.string.Apps_OpenError), Toast.LENGTH_LONG).show());
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.button_NO), (dialogInterface, i1) -> {
                                    try {
                                        startActivity(appStartIntent);

                                    } catch (Exception e) {
                                        mainActivity.runOnUiThread(() -> Toasty.error(context, context.getString(R.string.Apps_OpenError), Toast.LENGTH_LONG).show());
                                    }
                                })
                                .setNeutralButton(R.string.button_CANCEL, (dialogInterface, i1) -> dialogInterface.cancel())
                                .show();

                    } else {
                        try {
                            startActivity(appStartIntent);

                        } catch (Exception e) {
                            mainActivity.runOnUiThread(() -> Toasty.error(context, context.getString(R.string.Apps_OpenError), Toast.LENGTH_LONG).show());
                        }
                    }
                }

            }
        });
        // Long press toggles the item's selection and saves the updated package list right away.
        // Returning true consumes the event, so the tap listener does not also launch the app.
        gridViewApps.setOnItemLongClickListener((adapter_view, view1, position, id) -> {
            Log.d(TAG, "OnItemLongClick...item: " + position);

            if (listApps.get(position).isSelected()) {
                listApps.get(position).setIsSelected(false);
                removeAppToSelectedApps(listApps.get(position));

            } else {
                listApps.get(position).setIsSelected(true);
                addAppToSelectedApps(listApps.get(position));
            }

            // Refresh screen
            appListAdapter.notifyDataSetChanged();

            return true;
        });

        // ActivityResultLauncher for IMPORT_LOGO_FILE
        resultActivityLauncherACTION_IMPORT_LOGO_FILE = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // Callback is invoked after the user selects a media item or closes the photo picker.
            if (uri != null) {
                // Get the DocumentFile of the selected image
                DocumentFile file = DocumentFile.fromSingleUri(context, uri);
                Log.d(TAG, "Image file: " + file.getName());

                // Creation of a new thread and a handler to communicate with main UI thread
                Handler mainUIhandler = new Handler(Looper.getMainLooper());

                // Executing the task on a new thread without blocking main UI thread
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // Delete and copy run off the main thread. The logo refresh is posted only after
                // both finish, so the logo just picked is the only file in folderLogo when it is
                // read.
                executor.execute(() -> {
                    // Deleting existing file
                    Utils.deleteFiles(DocumentFile.fromFile(MainActivity.folderLogo), ".*");
                    // Copy file to folder
                    Utils.copyFileToFolder(context, MainActivity.folderLogo, file);

                    // Only the original thread that created a view hierarchy can touch its views
                    mainUIhandler.post(this::updateUIwithLogo);
                });
                // The submitted task still runs; the thread ends after it.
                executor.shutdown();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume...." + filterAppsToList);

        // Get an instance of the SharedPreferences
        prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // Restore selected apps
        restorePrefs(prefs);

        // Update main logo into UI
        updateUIwithLogo();

        // AppsList
        // Creation of a new thread and a handler to communicate with main UI thread
        Handler mainUIhandler = new Handler(Looper.getMainLooper());
        // Executing the task on a new thread without blocking main UI thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // PackageManager queries run on a worker thread. Every view change below goes through
        // runOnUiThread or the main-looper handler.
        executor.execute(() -> {
            // Can be called from this worker because the visibility change is posted to the UI
            // thread.
            updateUIwithProgressBar(true);
            PackageManager packageManager = context.getPackageManager();
            // The list is loaded into a local and swapped into listApps on the UI thread together
            // with its adapter, so the tap handlers never index it with the old adapter's positions.
            ArrayList<AppItem> loadedApps = listApps;

            if (filterAppsToList.equals(INSTALLED_APPS)) {
                // Get a list of app in the device
                loadedApps = AppItem.listOfInstalledApps(packageManager, selectedAppsPackageName);
                mainActivity.runOnUiThread(() -> {
                    // Columns are 100 dp wide for installed apps and 70 dp for selected apps. At a
                    // density of 2.0 these become 200 px and 140 px; the int cast truncates any
                    // fraction.
                    final int gridViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, context.getResources().getDisplayMetrics());
                    gridViewApps.setColumnWidth(gridViewWidth);
                });
            } else if (filterAppsToList.equals(SELECTED_APPS)) {
                // Get selected app in the device
                loadedApps = AppItem.listOfSelectedApps(packageManager, selectedAppsPackageName);
                mainActivity.runOnUiThread(() -> {
                    final int gridViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0f, context.getResources().getDisplayMetrics());
                    gridViewApps.setColumnWidth(gridViewWidth);
                });
            }

            final ArrayList<AppItem> apps = loadedApps;
            // Only the original thread that created a view hierarchy can touch its views
            mainUIhandler.post(() -> {
                // mainActivity is only assigned in onAttach.
                if (mainActivity != null) {
                    updateUIwithProgressBar(false);

                    listApps = apps;
                    // A new adapter is built on every resume, over the list just loaded.
                    appListAdapter = new AppListAdapter(mainActivity, listApps, filterAppsToList);
                    // WARNING! set false on setNotifyOnChange
                    appListAdapter.setNotifyOnChange(false);

                    mainActivity.runOnUiThread(() -> {
                        gridViewApps.setAdapter(appListAdapter);

                        // If no apps is selected set logo full opaque (alpha = 1.0f) to fill the empty space
                        if (listApps.isEmpty()) {
                            imageLogo.setAlpha(1.0f);
                            gridViewApps.setVisibility(View.GONE);
                        } else {
                            // The logo is dimmed to half opacity while the grid has apps to show.
                            imageLogo.setAlpha(0.5f);
                            gridViewApps.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        });
        // The submitted task still runs; the thread ends after it.
        executor.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause...." + filterAppsToList);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView...." + filterAppsToList);
    }

    /* ------------------------------------------------------------------------------------------ *
     * method      restorePrefs
     * @param      SharedPreferences
     * @returns    void
     * brief       Retrieving preferences settings
     * ------------------------------------------------------------------------------------------ */
    private void restorePrefs(SharedPreferences prefs) {
        Log.d(TAG, "restorePrefs..." + filterAppsToList);

        // A missing key gives null, which restoreSelectedAppsFromJson turns into an empty list.
        selectedAppsPackageName = restoreSelectedAppsFromJson(prefs.getString(SELECTED_APPS, null));
    }

    /* ------------------------------------------------------------------------------------------ *
     * method      savePrefs
     * @param      SharedPreferences
     * @returns    void
     * brief       Saving preferences settings
     * ------------------------------------------------------------------------------------------ */
    private void savePrefs(SharedPreferences prefs) {
        Log.d(TAG, "savePrefs..." + filterAppsToList);
        SharedPreferences.Editor editor = prefs.edit();

        // The whole list is stored as one JSON string, e.g. ["a.b","c.d"]. apply() writes to disk
        // asynchronously.
        editor.putString(SELECTED_APPS, saveSelectedAppsAsJson(selectedAppsPackageName));

        // Apply the SharedPreferences.Editor changes
        editor.apply();
    }

    /* ------------------------------------------------------------------------------------------ *
     * method      saveSelectedAppsAsJson
     * @param      ArrayList<String>
     * @returns    String
     * brief       Saving selected app package name in JSON string representation
     * ------------------------------------------------------------------------------------------ */
    private String saveSelectedAppsAsJson(ArrayList<String> selectedAppsPackageName) {
        // An empty list is serialized as "[]".
        return new Gson().toJson(selectedAppsPackageName);
    }

    /* ------------------------------------------------------------------------------------------ *
     * method      restoreSelectedAppsFromJson
     * @param      String
     * @returns    ArrayList<String>
     * brief       Retrieve selected app package name from saved JSON string
     * ------------------------------------------------------------------------------------------ */
    public static ArrayList<String> restoreSelectedAppsFromJson(String selectedAppsJson) {
        ArrayList<String> appsPackageName = new ArrayList<>();

        if (selectedAppsJson != null) {
            // The TypeToken keeps the erased generic type, so Gson builds an ArrayList of String.
            appsPackageName = new Gson().fromJson(selectedAppsJson, new TypeToken<ArrayList<String>>() {}.getType());
        }

        return appsPackageName;
    }

    /* ------------------------------------------------------------------------------------------ *
     * method      addAppToSelectedApps
     * @param      AppItem appItem
     * @returns    void
     * brief       Add an apps to list of selected apps
     * ------------------------------------------------------------------------------------------ */
    private void addAppToSelectedApps(AppItem appItem) {
        // The list does not reject duplicates. A package is added once only because the long-press
        // toggle checks isSelected first.
        selectedAppsPackageName.add(appItem.getPackageName());
        // Save selected apps
        savePrefs(prefs);
    }

    /* ------------------------------------------------------------------------------------------ *
     * method      removeAppToSelectedApps
     * @param      AppItem appItem
     * @returns    void
     * brief       Remove an apps from selected apps list
     * ------------------------------------------------------------------------------------------ */
    private void removeAppToSelectedApps(AppItem appItem) {
        // remove(Object) drops only the first equal package name. It returns false when the name
        // is absent, and then nothing is saved.
        if (selectedAppsPackageName.remove(appItem.getPackageName())) {
            // Save selected apps
            savePrefs(prefs);
        }
    }

    /* ------------------------------------------------------------------------------------------ *
     * method      updateUIwithProgressBar
     * @param      boolean
     * @returns    void
     * brief       Update UI progress bar
     * ------------------------------------------------------------------------------------------ */
    private void updateUIwithProgressBar(boolean flag) {
        // Callable from any thread because the view change is posted to the UI thread.
        mainActivity.runOnUiThread(() -> {
            if (flag) {
                progressBarInstalledApps.setVisibility(View.VISIBLE);
            } else {
                progressBarInstalledApps.setVisibility(View.GONE);
            }
        });
    }

    /* ------------------------------------------------------------------------------------------ *
     * method      updateUIwithLogo
     * @param      none
     * @returns    void
     * brief       Update UI with device logo
     * ------------------------------------------------------------------------------------------ */
    private void updateUIwithLogo() {
        // Only the first file found is used. Storing a new logo deletes every existing file first,
        // so at most one is expected.
        List<DocumentFile> files = Utils.listOfFiles(DocumentFile.fromFile(MainActivity.folderLogo), ".*");
        if (!files.isEmpty()) {
            try (InputStream logoStream = context.getContentResolver().openInputStream(files.get(0).getUri())) {
                // decodeStream returns null for data it cannot decode, and setImageBitmap(null)
                // clears the image. If the stream cannot be opened, the exception is logged and
                // the current image stays. The stream is closed after decoding.
                Bitmap bitmap = BitmapFactory.decodeStream(logoStream);
                // Only the original thread that created a view hierarchy can touch its views
                mainActivity.runOnUiThread(() -> imageLogo.setImageBitmap(bitmap));

            } catch (Exception e) {
                Log.e(TAG, "Error on load image Logo: " + e);
            }
        } else {
            // Set default LOGO
            switch (String.format("%s %s", Build.MANUFACTURER, Build.MODEL)) {
                case "TRIPLTEK T mini", "TRIPLTEK TRIPLTEK T93" -> mainActivity.runOnUiThread(() -> imageLogo.setImageResource(R.drawable.logo_tripltek));

                default -> mainActivity.runOnUiThread(() -> imageLogo.setImageResource(R.drawable.logo_garbelix));
            }
        }
    }
}
