/*
 * Lists the maps of one continent, taken from MapFragment.mapList, and lets the user download,
 * delete or change the language of each. A row switch starts an OkHttp call whose body is copied
 * to a .tmp file and renamed to .map in MainActivity.folderDefault. A network interceptor wraps
 * each body so every read feeds progressListener, which sets the row's status and percent.
 * Responses in flight sit in MapFragment.mapListDialogResponses, so CancelDownload can find them
 * by request tag, the map's file name. Row refreshes go through updateRecycledView, which also
 * writes the item back into MapFragment.mapList, and the host activity is told when map prefs
 * change.
 */
package com.garbelix.myride.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;
import com.garbelix.myride.adapter.MapListAdapter;
import com.garbelix.myride.fragment.MapFragment;
import com.garbelix.myride.item.MapItem;
import com.garbelix.myride.utils.Utils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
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

public class MapManagerListDialog extends Fragment implements MapListAdapter.MapAdapterListener {

    private static final String TAG = "MapManagerListDialog";
    private static final String ARG_CONTINENT = "CONTINENT";

    /**
     * These three are static, so every instance shares them. Each onCreate and onCreateView
     * overwrites them, and downloads still running report to whichever list and view were set
     * last.
     */
    private static String continent;
    private static RecyclerView recyclerViewMaps;
    private static List<MapItem> mapListForContinent;

    private Context context;
    private MainActivity mainActivity;
    /**
     * Built in onViewCreated, so StartDownload needs the view to have been created first.
     */
    private OkHttpClient client;
    private OnChangeMapPrefsListener onChangeMapPrefsListener;

    public MapManagerListDialog() {
    }

    /**
     * The continent key travels in the arguments bundle and is read back in onCreate, including
     * when the fragment is recreated.
     */
    public static MapManagerListDialog newInstance(String continent) {
        MapManagerListDialog fragment = new MapManagerListDialog();
        Bundle args = new Bundle();
        args.putString(ARG_CONTINENT, continent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;

        // The context must be both a MainActivity and an OnChangeMapPrefsListener, or these casts
        // throw ClassCastException.
        mainActivity = ((MainActivity) context);
        onChangeMapPrefsListener = (OnChangeMapPrefsListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            continent = getArguments().getString(ARG_CONTINENT);

            if (MapFragment.mapList != null) {
                // Keeps only maps whose continent field equals the key, e.g. "EUROPE". The
                // filtered list holds the same MapItem objects as MapFragment.mapList, so status
                // changes made on them show in both lists.
                mapListForContinent = MapFragment.mapList.stream()
                        .filter(item -> item.continent.equals(continent))
                        .collect(Collectors.toList());
            } else {
                // With no global list yet, the screen shows an empty list. Without arguments, the
                // static list from a previous instance is left in place.
                mapListForContinent = new ArrayList<>();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView....");
        View rootView = inflater.inflate(R.layout.dialog_map_manager_list, container, false);

        recyclerViewMaps = rootView.findViewById(R.id.recyclerViewMaps);
        recyclerViewMaps.setLayoutManager(new LinearLayoutManager(mainActivity));
        recyclerViewMaps.addItemDecoration(new DividerItemDecoration(mainActivity, DividerItemDecoration.VERTICAL));

        // The adapter reports switch and language clicks back to this fragment through
        // MapAdapterListener.
        MapListAdapter mapListAdapter = new MapListAdapter(mapListForContinent,  this, context);
        recyclerViewMaps.setAdapter(mapListAdapter);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated....");

        // Lifts all StrictMode thread checks for the calling thread, which is the main thread in a
        // lifecycle method.
        StrictMode.ThreadPolicy tp = (new StrictMode.ThreadPolicy.Builder()).permitAll().build();
        StrictMode.setThreadPolicy(tp);

        // Connect and read each time out after 100 seconds. The interceptor passes each request
        // on, then rebuilds the response with its body wrapped so that reading it reports bytes to
        // progressListener.
        client = new OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response response = chain.proceed(chain.request());
                        return response.newBuilder()
                                .body(new ProgressResponseBody(chain.request(), response.body(), progressListener))
                                .build();
                    }
                })
                .build();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy....");
        super.onDestroy();
    }

    @Override
    public void onChangeMapItemSwitch(int position, int status) {
        // The position indexes mapListForContinent, the same list the adapter was given.
        Log.d(TAG, String.format("Selected Map: %s", mapListForContinent.get(position).country));

        // Status 0 starts a download and status 1 cancels it; any other value is ignored.
        // Exceptions thrown while starting a download are logged and the row is bound again, so
        // its switch shows the map as not downloaded.
        switch (status) {
            case MapListAdapter.DOWNLOAD_MAP:
                try {
                    // This only enqueues the call. Exceptions caught here come from building it,
                    // for example an IllegalArgumentException from an unparsable URL. Network and
                    // HTTP errors arrive later in the callbacks.
                    StartDownload(mapListForContinent.get(position));
                } catch (Exception e) {
                    Log.e(TAG, String.format("Error during download %s: %s ", mapListForContinent.get(position).country, e.getMessage()));
                    updateRecycledView(mapListForContinent.get(position));
                }
                break;
            case MapListAdapter.DELETE_MAP:
                // Also removes a finished map, since CancelDownload deletes both the .map and .tmp
                // files whether or not a download is running.
                CancelDownload(mapListForContinent.get(position));
                break;
        }
    }

    @Override
    public void onClickMapItemLanguage(int position, int languageId) {
        Log.d(TAG, String.format("Selected Map for change language: %s", mapListForContinent.get(position).country));
        // Looks up the prefs entry by file name and updates it, or appends a new one when none
        // exists. When called on the UI thread, runOnUiThread runs this at once, so the prefs are
        // already changed when OnChangeMapPrefs is called below.
        mainActivity.runOnUiThread(() -> {
            Optional<MapFragment.MapItemPrefs> mapItemPrefs = MapFragment.mapListPrefs.stream().filter(item -> item.fileName.equals(mapListForContinent.get(position).fileName)).findFirst();
            if (mapItemPrefs.isPresent()) {
                mapItemPrefs.get().languageId = languageId;
            } else {
                MapFragment.MapItemPrefs mapItemPrefsNew = new MapFragment.MapItemPrefs();
                mapItemPrefsNew.fileName = mapListForContinent.get(position).fileName;
                mapItemPrefsNew.languageId = languageId;
                MapFragment.mapListPrefs.add(mapItemPrefsNew);
            }
            mapListForContinent.get(position).languageId = languageId;
        });
        onChangeMapPrefsListener.OnChangeMapPrefs();
    }

    void StartDownload(MapItem mapItem) {
        String url;

        // nextInt(100) gives 0 to 99. Values 0 to 50 (51 of 100) pick url, and 51 to 99 (49
        // values) pick url2.
        if (new Random().nextInt(100) <= 50) {
            url = mapItem.url;
        } else {
            url = mapItem.url2;
        }

        String fileName = mapItem.fileName + ".map";
        String fileNameTmp = mapItem.fileName + ".tmp";

        Log.d(TAG, String.format("DOWNLOAD MAP FileName: %s/%s", MainActivity.folderDefault, fileName));
        Log.d(TAG, String.format("DOWNLOAD MAP URL: %s", url));

        // The tag is the map's file name. CancelDownload and progressListener find this download
        // by comparing it with MapItem.fileName.
        Request request = new Request.Builder()
                .url(url)
                .tag(String.format(Locale.ENGLISH, "%s", mapItem.fileName))
                .build();

        // OkHttp calls these callbacks on a worker thread, so toasts, row refreshes and the map
        // reload are posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            public void onFailure(@NonNull final Call call, @NonNull IOException e) {
                Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
                call.cancel();
                // CancelDownload deletes any partial files and resets the row to status 0 with
                // progress 0.
                CancelDownload(mapItem);
                mainActivity.runOnUiThread(() -> Toasty.error(context, context.getString(R.string.DOWNLOAD_Error), Toast.LENGTH_SHORT).show());
            }

            public void onResponse(Call call, final Response response) {
                // Registered before the body is read, so CancelDownload can find and close the
                // response while the copy below is still streaming.
                MapFragment.mapListDialogResponses.add(response);
                Log.d(TAG, String.format("Responses....%d", MapFragment.mapListDialogResponses.size()));

                switch (response.code()) {
                    case 404:
                        Log.e(TAG, "Invalid response from server: " + response.code());

                        mainActivity.runOnUiThread(() -> Toasty.error(context, context.getString(R.string.DOWNLOAD_Error_404), Toast.LENGTH_LONG).show());

                        MapFragment.mapListDialogResponses.remove(response);
                        response.close();
                        Log.d(TAG, String.format("Responses....%d", MapFragment.mapListDialogResponses.size()));

                        mapItem.status = 0;
                        mapItem.progress = 0;
                        updateRecycledView(mapItem);
                        break;
                    case 200:
                        Log.d(TAG, "Status response from server: " + response.code());
                        File filetmp = new File(MainActivity.folderDefault + "/" + fileNameTmp);

                        try {
                            // Reading the body to its end drives progressListener, so the row's
                            // percent rises during this copy. Writing to .tmp first means a .map
                            // file appears only after the whole body has been saved and renamed.
                            FileUtils.copyInputStreamToFile(response.body().byteStream(), filetmp);
                            filetmp.renameTo(new File(MainActivity.folderDefault + "/" + fileName));
                            Log.d(TAG, String.format("Download complete...%s", mapItem.country));

                            MapFragment.mapListDialogResponses.remove(response);
                            Log.d(TAG, String.format("Responses....%d", MapFragment.mapListDialogResponses.size()));

                            // Status 2 marks the map as downloaded. OnChangeMapPrefs then tells
                            // the host activity that the set of saved maps changed.
                            mapItem.status = 2;
                            updateRecycledView(mapItem);
                            mainActivity.runOnUiThread(onChangeMapPrefsListener::OnChangeMapPrefs);
                            mainActivity.runOnUiThread(() -> Toasty.success(context, String.format("%s: %s", context.getString(R.string.DOWNLOAD_Completed), mapItem.country), Toast.LENGTH_SHORT).show());
                        } catch (IOException e) {
                            // Any failed read or write lands here. The partial .tmp file is
                            // removed and the row reset to status 0, so the switch can start the
                            // download again.
                            Log.e(TAG, String.format("Error during download %s: %s ", mapItem.country, e.getMessage()));

                            MapFragment.mapListDialogResponses.remove(response);
                            Log.d(TAG, String.format("Responses....%d", MapFragment.mapListDialogResponses.size()));

                            filetmp.delete();
                            mapItem.status = 0;
                            mapItem.progress = 0;
                            updateRecycledView(mapItem);
                            mainActivity.runOnUiThread(() -> Toasty.error(context, String.format("%s: %s", context.getString(R.string.DOWNLOAD_Error), mapItem.country), Toast.LENGTH_LONG).show());
                        }
                        break;
                    default:
                        // Any code other than 200 and 404, e.g. 500, gets a general error toast
                        // and the same reset as a 404.
                        Log.e(TAG, "Invalid response from server: " + response.code());

                        MapFragment.mapListDialogResponses.remove(response);
                        response.close();
                        Log.d(TAG, String.format("Responses....%d", MapFragment.mapListDialogResponses.size()));

                        mainActivity.runOnUiThread(() -> Toasty.error(context, String.format("%s: %s", context.getString(R.string.DOWNLOAD_Error), mapItem.country), Toast.LENGTH_LONG).show());
                        mapItem.status = 0;
                        mapItem.progress = 0;
                        updateRecycledView(mapItem);
                        break;
                }
            }
        });
    }

    void CancelDownload(MapItem mapItem) {
        Log.d(TAG, "Cancel download....");

        // Only the first response whose tag equals the file name is closed. The loop stops right
        // after removing it, so it never advances past a removal from the list it iterates.
        for (Response response : MapFragment.mapListDialogResponses) {
            if (Objects.equals(response.request().tag(), mapItem.fileName)) {
                Log.d(TAG, String.format("Response cancelled....%s", mapItem.country));
                // Status 3 is set only here and is replaced by 0 below before the row is
                // refreshed.
                mapItem.status = 3;
                try {
                    response.close();
                } catch (Exception e) {
                    Log.e(TAG, String.format("Error during cancel download %s: %s ", mapItem.country, e.getMessage()));
                }

                MapFragment.mapListDialogResponses.remove(response);
                Log.d(TAG, String.format("Responses....%d", MapFragment.mapListDialogResponses.size()));
                break;
            }
        }

        // Delete map file
        String mapFileToDelete = mapItem.fileName + ".map";
        // The boolean from Utils.deleteFile only decides whether to log. A missing file is not an
        // error here.
        if (Utils.deleteFile(DocumentFile.fromFile(MainActivity.folderDefault), mapFileToDelete)) {
            Log.d(TAG, String.format("Download MAP file cancelled....%s", mapFileToDelete));
        }

        // Delete tmp file
        String tmpFileToDelete = mapItem.fileName + ".tmp";
        if (Utils.deleteFile(DocumentFile.fromFile(MainActivity.folderDefault), tmpFileToDelete)) {
            Log.d(TAG, String.format("Download TMP file cancelled....%s", tmpFileToDelete));
        }

        // Update RecycledView
        mapItem.status = 0;
        mapItem.progress = 0;
        updateRecycledView(mapItem);
        // Notifies the host activity on the UI thread after each cancel or delete, as after a
        // finished download.
        mainActivity.runOnUiThread(onChangeMapPrefsListener::OnChangeMapPrefs);
    }

    /**
     * The row refresh is posted to the UI thread. The write-back into MapFragment.mapList runs at
     * once on the calling thread, which is often an OkHttp worker.
     */
    private void updateRecycledView(MapItem mapItem) {
        Log.d(TAG, String.format("updateRecycledView....%s", mapItem.country));
        mainActivity.runOnUiThread(() -> {
            if (recyclerViewMaps != null && recyclerViewMaps.getAdapter() != null) {
                // indexOf looks the item up in the list currently shown. A result of -1, e.g. when
                // another continent's list has replaced it, means no row is refreshed.
                int position = mapListForContinent.indexOf(mapItem);
                if (position != -1) {
                    Objects.requireNonNull(recyclerViewMaps.getAdapter()).notifyItemChanged(position);
                }
            }
        });

        // Replaces the first entry in MapFragment.mapList that has the same file name with this
        // item, so the global list keeps the latest status and progress.
        MapFragment.mapList.stream().filter(item -> item.fileName.equals(mapItem.fileName)).findFirst()
                    .ifPresent(item -> MapFragment.mapList.set(MapFragment.mapList.indexOf(item), mapItem));
    }

    /**
     * Implemented by the hosting activity, which onAttach casts to this type. It is called after a
     * language change, a finished download and each cancel.
     */
    public interface OnChangeMapPrefsListener {
        void OnChangeMapPrefs();
    }

    private final ProgressListener progressListener = new ProgressListener() {
        // There is one listener per fragment, and this flag is never set back to true. So only the
        // first read of the fragment's first download logs the length and sets status 1 with
        // progress 0.
        boolean firstUpdate = true;

        @Override
        public void update(Request request, long bytesRead, long contentLength, boolean done) {
            if (done) {
                Log.d(TAG, String.format("Download finish...%s", request.tag()));
            } else {
                if (firstUpdate) {
                    firstUpdate = false;
                    if (contentLength == -1) {
                        Log.d(TAG, "content-length: unknown");
                    } else {
                        Log.d(TAG, "content-length: " + contentLength);
                    }

                    Log.d(TAG, String.format("Download start...%s", request.tag()));
                    // Matches the row by comparing its file name with the request tag.
                    mapListForContinent.stream().filter(item -> item.fileName.equals(request.tag())).findFirst()
                            .ifPresent(item -> {
                                item.status = 1;
                                item.progress = 0;
                                updateRecycledView(item);
                            });
                }

                // With an unknown length (-1) no percent can be computed, so the row's progress is
                // not updated while the body is read.
                if (contentLength != -1) {
                    MapManagerListDialog.mapListForContinent.stream().filter(item -> item.fileName.equals(request.tag())).findFirst()
                            .ifPresent(item -> {
                                // Percent of bytes read: e.g. 3,000,000 of 10,000,000 bytes gives
                                // 30. The product bytesRead*100 is computed in long, so large
                                // files do not overflow it.
                                int progress = (int) ((bytesRead * 100) / contentLength);

                                // Update Progress
                                if (progress % 2 == 0) {
                                    // Only even percents that differ from the stored one trigger a
                                    // refresh: 30 refreshes, 31 is skipped, and a repeated 30 is
                                    // skipped. A download therefore refreshes its row at most 51
                                    // times here.
                                    if (item.progress != progress) {
                                        item.status = 1;
                                        item.progress = progress;
                                        updateRecycledView(item);
                                    }
                                }
                            });
                }
            }
        }
    };

    /**
     * Receives the request, the running byte total, the body's declared length (-1 when unknown)
     * and whether the end of the body was reached.
     */
    interface ProgressListener {
        void update(Request request, long bytesRead, long contentLength, boolean done);
    }

    /**
     * Delegates type and length to the wrapped body and changes only source(), so that reading
     * reports progress.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final Request request;
        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(Request request, ResponseBody responseBody, ProgressListener progressListener) {
            this.request = request;
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Nullable
        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @NonNull
        @Override
        public BufferedSource source() {
            // Built once and cached, so every caller reads the same stream and the running total
            // is counted once.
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
                    long bytesRead = super.read(sink, byteCount);
                    // A return of -1 marks the end and adds nothing. For example, reads of 8192,
                    // 8192 and then -1 report totals 8192, 16384 and 16384, with done set on the
                    // last.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    progressListener.update(request, totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }
}
