package com.garbelix.myride.utils;

import android.content.Context;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.garbelix.myride.fragment.MapFragment;
import com.garbelix.myride.item.MapItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Find a file in a folder.
     *
     * @param folder   The folder to search in.
     * @param fileName The file name to search for.
     * @return The file.
     */
    public static File findFile(File folder, String fileName) {
        Log.d(TAG, String.format("findFile...Folder: %s, file: (%s)", folder.getName(), fileName));
        // The match is by substring, not equality, so the first listed file whose name contains
        // fileName wins. Returns null if there is none.
        for (File file : folder.listFiles())
            if (file.getName().contains(fileName))
                return file;
        return null;
    }

    /**
     * Copy a file to a folder.
     *
     * @param folder The folder to copy the file in.
     * @param doc    The file to copy.
     * @return The copied file.
     */
    public static File copyFileToFolder(Context context, File folder, DocumentFile doc) {
        Log.d(TAG, String.format("copyFileToFolder...Folder: %s, file: (%s)", folder.getName(), doc.getName()));

        try {
            InputStream input = context.getContentResolver().openInputStream(doc.getUri());

            if (input != null) {
                // The copy keeps the document's name and overwrites any existing file of that
                // name. A null name throws NullPointerException, which is not caught here.
                File copy = new File(folder, Objects.requireNonNull(doc.getName()));
                OutputStream output = Files.newOutputStream(copy.toPath());
                copyFile(input, output);
                input.close();
                output.flush();
                output.close();
                return copy;
            }
        } catch (IOException e) {
            Log.e(TAG, "copyFileToFolder...IOException: " + e.getMessage());
        }

        // Reached when the resolver returns no stream or the copy fails.
        return null;
    }

    /**
     * Copy a file from the assets to a folder.
     *
     * @param folder The folder to copy the file in.
     * @param name   The file name to copy.
     * @return The copied file.
     */
    public static File copyFileFromAssets(Context context, File folder, String name) {
        Log.d(TAG, "copyFileFromAssets...");

        try {
            InputStream input = context.getAssets().open(name);
            File copy = new File(folder, name);
            OutputStream output = Files.newOutputStream(copy.toPath());
            copyFile(input, output);
            input.close();
            output.flush();
            output.close();
            return copy;
        } catch (IOException e) {
            Log.e(TAG, "copyFileFromAssets...IOException: " + e.getMessage());
        }

        return null;
    }

    /**
     * Copy a file from an input stream to an output stream.
     *
     * @param in  The input stream.
     * @param out The output stream.
     * @throws IOException Read or write error.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        Log.d(TAG, "copyFile...");

        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    public static String openFileFromAssetsToString(Context context, String name) {
        Log.d(TAG, "openFileFromAssetsToString...");

        String content = null;
        try (InputStream inputStream = context.getAssets().open(name)) {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer, 0, size);

            // Bytes are decoded with the platform default charset; a missing asset returns null.
            content = new String(buffer);
        } catch (IOException e) {
            return null;
        }
        return content;
    }

    public static void copyInputStreamToFile(final InputStream in, final File file) {
        Log.d(TAG, "copyInputStreamToFile...");
        OutputStream out = null;

        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];

            int len;
            // Errors are logged, not thrown, so the caller cannot tell a partial file from a
            // complete one.
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);

        } catch (Exception e) {
            Log.e(TAG, "copyInputStreamToFile...IOException: " + e.getMessage());
        } finally {
            try {
                if (out != null)
                    out.close();

                // The caller's input stream is closed here as well, whether or not the copy
                // succeeded.
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "copyInputStreamToFile...IOException: " + e.getMessage());
            }
        }
    }

    /**
     * List the files of a folder with a given extension.
     *
     * @param folder    The folder to list.
     * @param extension The extension to list (".*" for all files).
     * @return The list of files.
     */
    public static List<DocumentFile> listOfFiles(DocumentFile folder, String extension) {
        Log.d(TAG, String.format("listOfFiles: folder: %s (no.: %d)",
                folder.getUri().getPath(), folder.listFiles().length));

        List<DocumentFile> list = new ArrayList<>();

        for (DocumentFile f : folder.listFiles())
            if (f.isFile() && Objects.equals(extension, ".*")) {
                list.add(f);
                Log.d(TAG, String.format("listOfFiles (%s): %s", extension, f.getName()));
            } else if (f.isFile() && Objects.requireNonNull(f.getName()).toLowerCase().endsWith(extension)) {
                list.add(f);
                Log.d(TAG, String.format("listOfFiles (%s): %s", extension, f.getName()));
            }

        return list;
    }

    public static File[] sortFilesByName(File[] files) {
        Arrays.sort(files, Comparator.comparing(File::getName));
        return files;
    }

    /**
     * Delete files from folder.
     *
     * @param folder    The folder to list.
     * @param extension The extension to delete (".*" for all entries).
     */
    public static void deleteFiles(DocumentFile folder, String extension) {
        Log.d(TAG, String.format("deleteFiles: folder: %s (no.: %d)",
                folder.getUri().getPath(), folder.listFiles().length));

        for (DocumentFile f : folder.listFiles())
            if (Objects.equals(extension, ".*")) {
                f.delete();
                Log.d(TAG, "deleteFiles: delete file: " + f.getName());
            } else if (f.isFile() && Objects.requireNonNull(f.getName()).toLowerCase().endsWith(extension)) {
                f.delete();
                Log.d(TAG, "deleteFiles: delete file: " + f.getName());
            }
    }

    public static boolean deleteFile(DocumentFile folder, String file) {
        boolean result = false;

        // Every file with exactly this name is deleted. The result reflects the last match, and is
        // false when nothing matched.
        for (DocumentFile f : folder.listFiles())
            if (f.isFile() && Objects.equals(f.getName(), file)) {
                result = f.delete();
                Log.d(TAG, String.format("deleteFile: folder: %s (file: %s)",
                        folder.getUri().getPath(), file));
            }

        return result;
    }

    /**
     * Read maps list from assets folder.
     *
     * @param context The context.
     * @return The list of maps.
     */
    public static List<MapItem> readMapListFromAssets(Context context) {
        Log.d("TAG", "readMapsListFromAssets...");
        String s = Utils.openFileFromAssetsToString(context, "maps.json");
        return new Gson().fromJson(s, MapFragment.MapList.class).list;
    }

    public static String convertMapItemListPrefsToJsonString(List<MapFragment.MapItemPrefs> list) {
        Log.d("TAG", "convertMapItemListToJsonString...");

        MapFragment.MapListPrefs mapListPrefs = new MapFragment.MapListPrefs();
        mapListPrefs.list = list;
        return new Gson().toJson(mapListPrefs);
    }

    /**
     * Convert a string to a map list.
     *
     * @param s the map list in json format.
     * @return The list of maps.
     */
    public static List<MapFragment.MapItemPrefs> convertJsonStringToMapItemListPrefs(String s) {
        Log.d("TAG", "convertJsonStringToMapItemListPrefs...");
        if (s != null) {
            // A null input yields an empty list instead of null. The JSON must use the
            // MapListPrefs wrapper produced by convertMapItemListPrefsToJsonString.
            return new Gson().fromJson(s, MapFragment.MapListPrefs.class).list;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Load a json string from a file
     *
     * @param file the file
     * @return The string
     */
    public static String loadJsonStringFromFile(File file) {
        Log.d(TAG, "loadJsonStringFromFile...");

        try (InputStream inputStream = new FileInputStream(file)) {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer, 0, size);

            // Bytes are decoded with the platform default charset. An unreadable or missing file
            // gives null.
            return new String(buffer);
        } catch (IOException ex) {
            Log.e(TAG, "loadJsonStringFromFile...IOException: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Save a json string to a file
     *
     * @param string The json string to save
     * @param  path The file path
     * @return The operation result.
     */
    public static boolean saveJsonStringToFile(String string, String path) {
        Log.d("TAG", "saveJsonStringToFile...");

        try {
            File file = new File(path);
            FileOutputStream fOut = new FileOutputStream(file);
            // Any existing file at path is replaced, and the text is encoded with the platform
            // default charset.
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(string);

            // Closing the writer flushes its buffered chars into fOut.
            myOutWriter.close();
            fOut.flush();
            fOut.close();
            return true;
        } catch (IOException e) {
            Log.e("TAG", "saveJsonStringToFile...IOException: " + e.getMessage());
        }

        return false;
    }

    /**
     * Print long strings.
     *
     * @param tag The log tag.
     * @param str The string to print.
     */
    public static void longLog(String tag, String str) {
        // The string is split into 4000-char chunks to stay under logcat's per-entry limit. 9000
        // chars log as 4000, 4000 and 1000.
        if (str.length() > 4000) {
            Log.d(tag, str.substring(0, 4000));
            longLog(tag, str.substring(4000));
        } else
            Log.d(tag, str);
    }

    private void unZip(String zipFile, String targetDirectory, String searchedFile) throws IOException {
        // Any path not containing ".zip" is silently ignored.
        if (zipFile.contains(".zip")) {
            Log.d(TAG, "unZip....");

            File destDir = new File(targetDirectory);

            // mkdir creates only the last folder level; the parent must already exist.
            if (!destDir.exists())
                destDir.mkdir();

            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zipIn = new ZipInputStream(fis);
            ZipEntry entry = zipIn.getNextEntry();

            while (entry != null) {              // iterates over entries in the zip file
                Log.d(TAG, "unZip....zip file content: " + entry.getName());
                File destFile = new File(destDir, entry.getName());

                try {
                    // Each entry is checked before anything is written. One entry that resolves
                    // outside the target stops the whole extraction, including entries not yet
                    // read.
                    ensureZipPathSafety(destFile, targetDirectory);
                } catch (Exception e) {
                    Log.e(TAG, "unZip....Exception: " + e.getMessage());
                    return;
                }

                // This builds the same location as destFile, which was checked above.
                String filePath = targetDirectory + File.separator + entry.getName();

                if (!entry.isDirectory()) {         // if the entry is a file, extract it
                    // Only file entries whose name contains searchedFile are written; all other
                    // entries are skipped but still consumed.
                    if (entry.getName().contains(searchedFile))
                        extractFile(zipIn, filePath);
                }

                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }

            zipIn.close();
        }
    }

    /**
     * Ensures the output file lies inside the destination directory (zip path traversal check).
     */
    private void ensureZipPathSafety(final File outputFile, final String destinationDirectory) throws Exception {
        Log.d(TAG, "ensureZipPathSafety....");

        String destDirCanonicalPath = (new File(destinationDirectory)).getCanonicalPath();
        String outputFileCanonicalPath = outputFile.getCanonicalPath();

        // Canonical paths resolve ".." and symlinks before comparing. The separator is appended so
        // that a sibling such as "/data/out2" does not pass as lying inside "/data/out".
        if (!outputFileCanonicalPath.equals(destDirCanonicalPath)
                && !outputFileCanonicalPath.startsWith(destDirCanonicalPath + File.separator))
            throw new Exception("Found Zip Path Traversal Vulnerability");
    }

    /**
     * Extracts a zip entry (file entry)
     */
    private void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        Log.d(TAG, "extractFile....start");
        FileOutputStream fos = new FileOutputStream(filePath);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        byte[] bytesIn = new byte[BUFFER_SIZE];
        int read;

        // On a ZipInputStream, read returns -1 at the end of the current entry, not at the end of
        // the archive.
        while ((read = zipIn.read(bytesIn)) != -1)
            bos.write(bytesIn, 0, read);

        // Closing the buffered stream also flushes it and closes fos.
        bos.close();
        Log.d(TAG, "extractFile....end");
    }

    /**
     * Used only by extractFile; copyFile and copyInputStreamToFile use their own 1024-byte
     * buffers.
     */
    private static final int BUFFER_SIZE = 4096;


    /**
     * Control protocol uses a control byte followed by the value.
     */

    /**
     * Parse integer value to byte array.
     *
     * @param value The integer value.
     * @return The byte array.
     */
    public static byte[] parseIntegerToByteArray(int value) {
        // This gives decimal digits as text, e.g. 123 becomes the bytes '1', '2', '3'.
        String s = String.valueOf(value);
        return s.getBytes();
    }

    /**
     * Parse integer value to byte array using a control byte.
     *
     * @param control The control byte.
     * @param value   The integer value.
     * @return The byte array.
     */
    public static byte[] parseIntegerToByteArrayWithControlByte(byte control, int value) {
        // The value is sent as decimal ASCII digits, not binary. For control c and value 42 the
        // result is {c, '4', '2'}; -5 gives {c, '-', '5'}.
        String s = String.valueOf(value);
        byte[] ret = new byte[s.length() + 1];
        ret[0] = control;
        System.arraycopy(s.getBytes(), 0, ret, 1, s.length());
        return ret;
    }

    /**
     * Parse string value to byte array.
     *
     * @param value The string value.
     * @return The byte array.
     */
    public static byte[] parseStringToByteArray(String value) {
        return value.getBytes();
    }

    /**
     * Parse string to byte array using a control byte.
     *
     * @param control The control byte.
     * @param value   The string value.
     * @return The byte array.
     */
    public static byte[] parseStringToByteArrayWithControlByte(byte control, String value) {
        // The array is sized by the encoded byte count, so characters that encode to several bytes
        // are copied whole.
        byte[] bytes = value.getBytes();
        byte[] ret = new byte[bytes.length + 1];
        ret[0] = control;
        System.arraycopy(bytes, 0, ret, 1, bytes.length);
        return ret;
    }

    /**
     * Map a value from a range to another.
     *
     * @param value  the value to map.
     * @param inMin  the minimum value of the input range.
     * @param inMax  the maximum value of the input range.
     * @param outMin the minimum value of the output range.
     * @param outMax the maximum value of the output range.
     * @return the mapped value.
     */
    public static int map(int value, int inMin, int inMax, int outMin, int outMax) {
        if (value > inMax)
            value = inMax;
        if (value < inMin)
            value = inMin;
        // value is clamped into [inMin, inMax] first, so the result stays within the output range.
        // Integer division truncates: map(50, 0, 100, 0, 255) = 12750 / 100 = 127. inMax == inMin
        // throws ArithmeticException.
        return (value - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }

    /**
     * Convert a value from Celsius to Fahrenheit.
     *
     * @param celsius the value to convert in Celsius.
     * @return the value in Fahrenheit.
     */
    public static float convertCelsiusToFahrenheit(int celsius) {
        // Double literals keep 9.0 / 5.0 at 1.8; with int literals 9 / 5 would be 1. Example: 100
        // gives 212, and -40 gives -40.
        return (float) (celsius * 9.0 / 5.0 + 32);
    }

    /**
     * Convert a value from Meter to Feet.
     *
     * @param meter the value to convert in Meter.
     * @return the value in Feet.
     */
    public static float convertMeterToFeet(double meter) {
        // Example: 100 m gives 328.084 ft.
        return (float) (meter * 3.28084);
    }

    /**
     * Define value from a given percentage.
     *
     * @param value  the value to extract the percentage.
     * @param percent the percentage to apply
     * @return the value.
     */
    public static float percentValue (float value, int percent) {
        // Float arithmetic keeps fractions: 80 at 25 percent gives 20.0. A percent above 100
        // scales the value up.
        return value * percent / 100;
    }
}
