/*
 * Saves recording data as files in the app's cache, files and recording directories, and passes
 * them to the server client. Each JSON record is written either as plain text under a name built
 * from its MRN, name and recorded-at values, or gzipped and hex-encoded into a .jhex copy.
 * prepareAndSend and PrepareFilesTask build a FilePair from these copies and give it to ServerApi
 * for upload; prepareAndSend posts that upload to the main looper. Helpers read JSON back, copy
 * and delete files, render a View into a PNG, write PDFs and open them through the FileProvider
 * authority derived from the package name. Instance methods share the Context and ServerApi set at
 * construction.
 */
package app.storage;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.file.ECGData;
import com.brilerio.qtecg.file.JsonFileData;
import com.brilerio.qtecg.server.Notes;
import com.brilerio.qtecg.server.Selection;
import com.brilerio.qtecg.server.ServerApi;

import app.util.BackgroundTask;
import app.util.Log2;

import app.files.FileUtils;

import app.json.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class FileCacheManager {
    private static final String TAG = "b";
    private Context context;
    /**
     * Built in the constructor from the same Context and used for uploads, notes, selections and
     * report refreshes.
     */
    private ServerApi serverClient;

    public static String REPORT_RESULT_FILE_NAME = "report-result.json";



    public FileCacheManager(Context context) {
        this.context = context;
        serverClient = new ServerApi(context);

    }

    /**
     * Writes the gzip-hex copy under the name built from MRN, name and recorded-at; a failed write
     * returns null.
     */
    public static File saveHexJsonFile(File dir, JsonFileData jsonObj) {
        File sfile = writeGzipHexJson(dir, jsonObj, "");
        Log2.verbose(TAG, "saveJsonFile JHex:" + sfile);
        return sfile;
    }

    // Gzips the JSON and writes it as an upper-case hex string.
    public static File writeGzipHexJson(File dstDir, JsonFileData obj, String file_base_name) {
        String sjson = new JsonParser().toJson(obj);
        // A non-empty base name replaces the derived name. For example, MRN "M7", name "N" and
        // recorded-at "R1" give "M7_N_R1.jhex", and null parts appear as the text "null".
        String fileName = file_base_name.isEmpty() ? buildFileName(obj.getMRN(), obj.getName(), obj.getRecorded_at()) + ".jhex" : file_base_name + ".jhex";

        File sfile = new File(dstDir, fileName);
        try {
            if (!sfile.exists()) {
                sfile.createNewFile();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(sjson.getBytes("UTF-8"));
            gzip.flush();
            gzip.close();
            // The gzip stream is closed before the buffer is read so that its trailer is written;
            // reading earlier would give a truncated gzip stream.
            byte[] bb = out.toByteArray();
            StringBuffer stringBuffer = new StringBuffer(bb.length);
            String sTemp;
            for (int i = 0; i < bb.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes "ff" and
                // not a sign-extended "ffffffff". One-digit values get a leading zero so every
                // byte takes exactly two characters, e.g. 10 gives "0A".
                sTemp = Integer.toHexString(0xFF & bb[i]);
                if (sTemp.length() < 2)
                    stringBuffer.append(0);
                stringBuffer.append(sTemp.toUpperCase());
            }
            String hex = stringBuffer.toString();
            Log2.verbose(TAG, "saveJsonFileJHex hex:" + hex);
            // FileWriter truncates any earlier content, so an existing file is replaced in full;
            // the platform default charset is enough here because hex digits are ASCII.
            FileWriter fileWriter = new FileWriter(sfile.getAbsoluteFile());
            fileWriter.write(hex);
            fileWriter.close();
        } catch (IOException e) {
            Log2.debug(TAG, "saveJsonFileJHex:" + e.getMessage());
            e.printStackTrace();
        }

        // Null only when the file is missing after the attempt; a file created before a failing
        // write is still returned.
        if (sfile.exists())
            return sfile;
        else return null;
    }


    /**
     * Stores a Notes object holding sid and note as JSON under Notes.getFileName(sid), replacing
     * any earlier note for that sid; returns null only if the file is missing afterwards.
     */
    public static File saveNote(File dir, String sid, String note) {
        String filename = Notes.getFileName(sid);
        Notes notes = new Notes();
        notes.setSid(sid);
        notes.setNote(note);
        String sjson = new JsonParser().toJson(notes);
        File sfile = new File(dir, filename);
        try {
            if (!sfile.exists()) {
                sfile.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(sfile.getAbsoluteFile());
            fileWriter.write(sjson);
            fileWriter.close();
        } catch (IOException e) {
            Log2.debug(TAG, "saveNote:" + e.getMessage());
            e.printStackTrace();
        }
        if (sfile.exists())
            return sfile;
        else return null;
    }

    /**
     * Only the sid goes into the Selection, while file_id picks the file name, so two calls with
     * the same file_id write to the same file.
     */
    public static File saveSelection(File dir, String sid, String file_id) {
        String filename = Selection.getFileName(file_id);
        Selection selection = new Selection();
        selection.setSid(sid);
        String sjson = new JsonParser().toJson(selection);
        File sfile = new File(dir, filename);
        try {
            if (!sfile.exists()) {
                sfile.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(sfile.getAbsoluteFile());
            fileWriter.write(sjson);
            fileWriter.close();
        } catch (IOException e) {
            Log2.debug(TAG, "saveSelection:" + e.getMessage());
            e.printStackTrace();
        }
        if (sfile.exists())
            return sfile;
        else return null;
    }


    /**
     * Compresses the bitmap to fileName.png in the cache dir, then copies those bytes into a file
     * named fileName with no extension in the files dir, which createClipData exposes as "IMAGE".
     * The files-dir File is returned even when either step failed.
     */
    private File storeImage(Bitmap image, String fileName) {

        File pictureFile = new File(context.getCacheDir(), fileName + ".png");
        try {
            if (!pictureFile.exists()) {
                pictureFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(pictureFile.getAbsoluteFile());
            // PNG is lossless, so Bitmap.compress ignores the quality value 95.
            image.compress(Bitmap.CompressFormat.PNG, 95, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log2.debug(TAG, "store image file:" + e.getMessage());
            e.printStackTrace();
        }

        File png_file = new File(context.getFilesDir(), fileName);
        try {
            if (!png_file.exists()) {
                png_file.createNewFile();
            }

            InputStream in = new FileInputStream(pictureFile);
            OutputStream out = new FileOutputStream(png_file);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Stops when read returns -1 at end of file; each pass copies up to 1024 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch (FileNotFoundException e) {
            Log2.debug(TAG, "error occurred when storing:" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log2.debug(TAG, "error occurred when storing:" + e.getMessage());
            e.printStackTrace();
        }

        return png_file;
    }

    /**
     * Null input returns null without touching the disk; otherwise the file is
     * <MRN>_<name>_<recorded-at>.json in the cache dir.
     */
    public File saveJsonToCache(JsonFileData obj) {
        if (obj == null) {
            return null;
        }
        File dir = context.getCacheDir();
        return writeJsonFile(dir, obj, "", ".json");
    }

    /**
     * Writes the same derived .json name to both the cache dir and the recording dir. Both results
     * are discarded, so a failed write shows only in the log.
     */
    public void saveJsonEverywhere(JsonFileData obj) {
        if (obj == null) {
            return;
        }
        saveJsonToCache(obj);
        saveJsonToRecordingDir(obj);
    }

    /**
     * Uses the fixed name RECORD.pb in the files dir, so each call replaces the last record; the
     * content is the same JSON text as the .json copies.
     */
    public File saveRecordFile(JsonFileData obj) {
        if (obj == null) {
            return null;
        }
        File dir = context.getFilesDir();
        return writeJsonFile(dir, obj, "RECORD", ".pb");
    }

    /**
     * A record with the same MRN, name and recorded-at replaces its earlier file, which
     * selectRecordingsInGroup uses to update selections in place.
     */
    public File saveJsonToRecordingDir(JsonFileData obj) {
        File dir = FileUtils.getRecordingDir(context);
        return writeJsonFile(dir, obj, "", ".json");
    }

    /**
     * Reads the file, replaces its SID and writes the whole JSON back to the same path; when
     * parseJsonFile returns null, for example for a missing file, the file is left untouched.
     */
    public static void updateSidInJsonFile(File file, String sid) {
        JsonFileData obj = parseJsonFile(file, JsonFileData.class);
        if (obj == null) {
            return;
        }
        obj.setSID(sid);
        String sjson = new JsonParser().toJson(obj);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
            fileWriter.write(sjson);
            fileWriter.close();
        } catch (IOException e) {
            Log2.debug(TAG, "updateSidInCacheJsonFile:" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * A null or empty fname falls back to report.pdf in the cache dir. Returns null when writing
     * throws an IOException, and deleteOnExit only registers removal at orderly VM termination.
     */
    public static File writePdfToCache(Context context, String fname, byte[] bytes) {
        File file = null;
        try {
            if (TextUtils.isEmpty(fname)) {
                fname = "report.pdf";
            }
            file = new File(context.getCacheDir(), fname);
            file.deleteOnExit();
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream os = new FileOutputStream(file);
            os.write(bytes);
            os.flush();
            os.close();
        } catch (IOException e) {
            file = null;
            Log2.debug(TAG, "writeByteArrayToPDF:" + e.getMessage());
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Always writes report.pdf in the files dir, replacing the previous one; returns null on
     * IOException.
     */
    public static File writePdfToFilesDir(Context context, byte[] bytes) {
        File file = null;
        try {

            file = new File(context.getFilesDir(), "report.pdf");
            file.deleteOnExit();
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream os = new FileOutputStream(file);
            os.write(bytes);
            os.flush();
            os.close();
        } catch (IOException e) {
            file = null;
            Log2.debug(TAG, "writeByteArrayToPDF:" + e.getMessage());
            e.printStackTrace();
        }
        return file;
    }


    /**
     * Java-serializes the object into a private files-dir file through openFileOutput, replacing
     * earlier content. The object and everything it references must be Serializable; otherwise
     * writeObject throws NotSerializableException, an IOException that is only logged.
     */
    private void saveObject(String fileName, Object object) {
        FileOutputStream outputStream;
        try {
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(outputStream);
            oos.writeObject(object);
            oos.close();
            outputStream.close();
        } catch (FileNotFoundException e) {
            Log2.debug(TAG, "writeObject:" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log2.debug(TAG, "writeObject:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies srcFile into targetDir under its own name, creating the directory tree first; an
     * existing target is overwritten because FileOutputStream truncates it.
     */
    public static void copyFile(File targetDir, File srcFile) {
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        File targetFile = new File(targetDir, srcFile.getName());
        FileChannel input = null, output = null;
        try {
            input = new FileInputStream(srcFile).getChannel();
            output = new FileOutputStream(targetFile).getChannel();
            output.transferFrom(input, 0, input.size());
        } catch (IOException e) {
            Log2.debug(TAG, "IOException occurred when copy file:" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Deletes the cache dir together with the directory itself. Exceptions are logged, and a
     * partial failure goes unreported because the result of deleteRecursively is ignored.
     */
    public static void clearCache(Context context) {
        Log2.verbose(TAG, "deleteCache");
        if (context == null) {
            return;
        }
        try {
            deleteRecursively(context.getCacheDir());
        } catch (Exception e) {
            Log2.debug(TAG, e.getMessage());
        }
    }

    /**
     * Works depth-first, deleting children before their directory because File.delete fails on a
     * non-empty directory. Returns false at the first entry that cannot be deleted, leaving later
     * siblings in place; a path that is neither a file nor a directory, such as a missing one,
     * also counts as failure.
     */
    private static boolean deleteRecursively(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            String files[] = f.list();
            if (files == null) {
                return false;
            }
            for (int i = 0; i < files.length; i++) {
                if (!deleteRecursively(new File(f, files[i]))) {
                    return false;
                }
            }
            return f.delete();
        } else if (f.isFile()) {
            return f.delete();
        } else {
            return false;
        }
    }

    /**
     * Removes every app-private file this way, including RECORD.pb, report.pdf, IMAGE and the
     * recorder/ info file.
     */
    public static void clearFilesDir(Context context) {
        if (context == null) {
            return;
        }
        try {
            deleteRecursively(context.getFilesDir());
        } catch (Exception e) {
            Log2.debug(TAG, e.getMessage());
        }
    }

    /**
     * Draws the background first, or white when there is none, then the view on top, so
     * transparent areas come out as background. The view must already be laid out, because
     * createBitmap throws for a zero width or height.
     */
    private static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = view.getBackground();
        if (drawable != null) {
            drawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Shows the view only for the capture and then sets it INVISIBLE whatever its earlier
     * visibility was; the PNG ends up in the files dir as IMAGE.
     */
    public File captureViewToPng(View view) {
        view.setVisibility(View.VISIBLE);
        Bitmap bitmap = captureView(view);
        view.setVisibility(View.INVISIBLE);

        return storeImage(bitmap, "IMAGE");
    }

    /**
     * listCacheFileIds takes the last underscore-separated token as the id, so an underscore
     * inside recorded_at would change which token is picked.
     */
    public static String buildFileName(String mrn, String name, String recorded_at) {
        return mrn + "_" + name + "_" + recorded_at;
    }

    /**
     * Must match the authority declared for the FileProvider, or getUriForFile throws
     * IllegalArgumentException.
     */
    public static String getProviderAuthority(Context context) {
        return context.getPackageName() + ".provider";
    }

    private void sendToServer(FilePair files, String note, boolean send_as_hex) {
        serverClient.refreshAndUploadMeasurement(files, note, send_as_hex);
    }


    /**
     * Grants read permission on the content URI so the viewer can open a private file. A missing
     * viewer (ActivityNotFoundException) or a file outside the provider's paths raises a
     * RuntimeException, which is caught and shown as a toast.
     */
    public static void openPdf(Context cxt, File file) {
        if (file == null) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(cxt, FileCacheManager.getProviderAuthority(cxt), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/pdf");
            cxt.startActivity(intent);
        } catch (RuntimeException e) {
            Log2.debug(TAG, e.getMessage());
            Toast.makeText(cxt, R.string.open_pdf_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs at warn level on every call.
     */
    public static <T> T parseJsonFile(File file, Class<T> clazz) {
        Log2.warn(TAG, "parseCacheJsonFile:" + (file.exists() ? file.getName() : "not exists"));

        // A missing file gives null, which updateSidInJsonFile and selectRecordingsInGroup treat
        // as "skip this file".
        if (!file.exists()) {
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            JsonParser jParser = new JsonParser();
            T obj = jParser.fromJson(reader, clazz);
            reader.close();
            return obj;
        } catch (IOException e) {
            Log2.debug(TAG, "IOException:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public JsonFileData readJsonData(File json_file) {
        return parseJsonFile(json_file, JsonFileData.class);
    }

    public static File saveFileToFilesDir(Context context, String sjson, String fname) {
        File file = null;
        try {
            file = new File(context.getFilesDir(), fname);
            // fname may contain subdirectories, which are created first; the File is returned even
            // when writing failed.
            file.getParentFile().mkdirs();
            file.deleteOnExit();
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
            fileWriter.write(sjson);
            fileWriter.close();
        } catch (IOException e) {
            Log2.debug(TAG, "saveFileToFileDir:" + e.getMessage());
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Shared writer for every .json output and RECORD.pb: an empty base name derives the name from
     * the record and post_fix is appended. For example ("", ".json") gives "M7_N_R1.json" and
     * ("RECORD", ".pb") gives "RECORD.pb".
     */
    private File writeJsonFile(File dstDir, JsonFileData obj, String file_base_name, String post_fix) {
        String sjson = new JsonParser().toJson(obj);
        String fileName = file_base_name.isEmpty() ? buildFileName(obj.getMRN(), obj.getName(), obj.getRecorded_at()) + post_fix : file_base_name + post_fix;

        File sfile = new File(dstDir, fileName);
        try {
            if (!sfile.exists()) {
                sfile.createNewFile();
            }

            FileWriter fileWriter = new FileWriter(sfile.getAbsoluteFile());
            fileWriter.write(sjson);
            fileWriter.close();
        } catch (IOException e) {
            Log2.debug(TAG, "saveJsonFile:" + e.getMessage());
            e.printStackTrace();
        }

        if (sfile.exists())
            return sfile;
        else return null;
    }

    /**
     * The task copies the list, so later changes by the caller do not reach the saved snapshot; a
     * null or empty list writes nothing and sends no broadcast.
     */
    public void saveDataPoints(List<ECGData> dataPoints) {
        if (dataPoints == null || dataPoints.isEmpty()) {
            return;
        }
        new SaveDataPointsTask(dataPoints).execute();
    }

    public File saveJsonToDir(File dstDir, JsonFileData obj) {
        return writeJsonFile(dstDir, obj, "", ".json");
    }

    /**
     * Same output as saveHexJsonFile, but fixed to the cache dir and returning null for a null
     * record.
     */
    public File saveGzipHexJsonToCache(JsonFileData obj) {

        if (obj == null) {
            return null;
        }
        File dir = context.getCacheDir();
        File sfile = writeGzipHexJson(dir, obj, "");
        Log2.verbose(TAG, "saveJsonFileGzip JHex:" + sfile);
        return sfile;
    }

    /**
     * Within group_name, every recording whose file name contains select_file_name is marked
     * selected and every other member is unselected. Each member is rewritten under the name
     * derived from its content, so a file whose name differs from that name leaves a new file
     * beside it. Files outside the group, or that parse to null, are left alone.
     */
    public void selectRecordingsInGroup(String select_file_name, String group_name) {
        File recordDir = FileUtils.getRecordingDir(context);
        File[] fs = recordDir.listFiles();
        if (fs != null)
            for (File f : fs) {
                JsonFileData jobj = parseJsonFile(f, JsonFileData.class);
                if (jobj != null && jobj.getRecording_group() != null && jobj.getRecording_group().equals(group_name)) {
                    if (f.getName().contains(select_file_name)) {
                        jobj.setSelected(true);
                    } else {
                        jobj.setSelected(false);
                    }

                    saveJsonToRecordingDir(jobj);
                }
            }
    }

    /**
     * Uploads without hex: the pair holds the cache .json twice, or RECORD.pb twice when expedite
     * is set.
     */
    public String prepareShare(JsonFileData jsObj, String note, boolean expedite) {
        return prepareAndSend(jsObj, note, expedite, false);
    }


    /**
     * expedite writes RECORD.pb and uses it for both slots; zip_hex pairs the cache .json with its
     * .jhex; otherwise the cache .json fills both slots. Files are written on the calling thread,
     * while the upload is posted to the main looper and runs after this returns. Returns the first
     * file's name, e.g. "RECORD.pb" when expedite.
     */
    public String prepareAndSend(JsonFileData jsObj, String note, boolean expedite, boolean zip_hex) {
        File file = null;
        FilePair fp = null;
        if (expedite) {
            file = saveRecordFile(jsObj);
            fp = new FilePair(file, file);
        } else if (zip_hex) {
            file = saveJsonToCache(jsObj);
            File gz = saveGzipHexJsonToCache(jsObj);
            fp = new FilePair(file, gz);
        } else {
            file = saveJsonToCache(jsObj);
            fp = new FilePair(file, file);
        }
        // A lambda may capture only effectively final locals, and fp is assigned in several
        // branches, so a final copy is taken for the posted upload.
        FilePair fp0 = fp;


        new Handler(Looper.getMainLooper()).post(() -> sendToServer(fp0, note, zip_hex));

        return file.getName();
    }

    /**
     * Unlike prepareAndSend, the files are written inside the background task, and the upload
     * always sets the hex flag.
     */
    public void prepareFilesAsync(JsonFileData jsObj, String note) {
        new PrepareFilesTask(jsObj, note).execute();
    }

    public void syncInitialNote(JsonFileData fdata) {
        // Posts only when the record already has an SID from the server.
        if (fdata != null && !TextUtils.isEmpty(fdata.getSID())) {
            serverClient.postNote(fdata.getSID(), fdata.getInitial_note());
        }
    }

    public void syncRecordingGroup(JsonFileData fdata) {
        if (TextUtils.isEmpty(fdata.getSID())) {
            return;
        }
        serverClient.postSelection(fdata.getSID(), fdata.getRecording_group());
    }

    public String getBaseName(String fileName) {
        // Returns the text after the last '/'; without a slash, lastIndexOf gives -1, so
        // substring(0) returns the whole string.
        return fileName.substring(fileName.lastIndexOf("/") + 1);
    }

    public void syncRecording(String sid, boolean is_complete, boolean refresh_flag) {
        if (TextUtils.isEmpty(sid)) {
            return;
        }
        serverClient.refreshAndGetReport(sid, is_complete, refresh_flag);
    }

    /**
     * Returns the first cache entry whose name contains name, in listFiles order, which is
     * unspecified; an empty name matches the first entry.
     */
    public File findCacheFile(String name) {
        File[] fs = context.getCacheDir().listFiles();
        if (fs == null) {
            return null;
        }
        for (File f : fs) {
            if (f.getName().contains(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Collects the last underscore-separated token of each .json name in the cache dir, e.g.
     * "M7_N_R1.json" gives "R1", and skips names with fewer than three tokens. The ids are sorted
     * as strings, so "10" comes before "9".
     */
    public String[] listCacheFileIds() {
        String[] fs = context.getCacheDir().list();
        if (fs == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (String name : fs) {
            if (!TextUtils.isEmpty(name) && name.endsWith(".json")) {
                String[] splited = name.split("_");
                if (splited.length >= 3) {
                    ids.add(splited[splited.length - 1].replace(".json", ""));
                }
            }
        }
        Collections.sort(ids);
        return ids.toArray(new String[0]);
    }

    /**
     * Both URIs point into the files dir, report_name as given and the IMAGE file from
     * captureViewToPng, and neither file is checked for existence; the clip's label is null.
     */
    public ClipData createClipData(String report_name) {
        Uri result_uri = null;
        Uri image_uri = null;
        File result_file = new File(context.getFilesDir(), "" + report_name);
        result_uri = FileProvider.getUriForFile(context, getProviderAuthority(context), result_file);
        File pictureFile = new File(context.getFilesDir(), "IMAGE");
        image_uri = FileProvider.getUriForFile(context, getProviderAuthority(context), pictureFile);
        ClipData clipData = ClipData.newRawUri(null, result_uri);
        clipData.addItem(new ClipData.Item(image_uri));

        return clipData;
    }


    public <T> T parseFilesDirJson(String file_base_name, Class<T> clazz) {
        Log2.warn(TAG, "parseFileDirJsonFile:" + file_base_name);

        if (TextUtils.isEmpty(file_base_name)) {
            return null;
        }
        // replace removes every ".json" occurrence, so the file read is always <base>.json in the
        // files dir. A missing file makes FileReader throw FileNotFoundException, an IOException,
        // so null is returned.
        String file_name = file_base_name.endsWith(".json") ? file_base_name.replace(".json", "") : file_base_name;
        try {
            File file = new File(context.getFilesDir(), file_name + ".json");
            if (file.exists()) {
                Log2.warn(TAG, "parseFileDirJsonFile exists:" + file.getCanonicalPath());
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            JsonParser jParser = new JsonParser();
            T obj = jParser.fromJson(reader, clazz);
            reader.close();
            return obj;
        } catch (IOException e) {
            Log2.debug(TAG, "IOException:" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Writes the JSON and gzip-hex cache copies in doInBackground, then uploads that pair in
     * onPostExecute with the hex flag set.
     */
    private class PrepareFilesTask extends BackgroundTask<Void, Void, FilePair> {
        JsonFileData jsObj;
        String note;

        public PrepareFilesTask(JsonFileData jsObj_param, String note_param) {
            super();
            jsObj = jsObj_param;
            note = note_param;
        }

        @Override
        protected FilePair doInBackground(Void param) {
            File fjson = saveJsonToCache(jsObj);
            File fhex = saveGzipHexJsonToCache(jsObj);
            return new FilePair(fjson, fhex);
        }

        @Override
        protected void onPostExecute(FilePair files) {
            serverClient.refreshAndUploadMeasurement(files, note, true);
        }
    }


    /**
     * Serializes the copied points into the files-dir file jsonFiledataPoints, then broadcasts
     * ACTION_FILE_SAVE_COMPLETED, even after a failed save because saveObject only logs errors.
     */
    private class SaveDataPointsTask extends BackgroundTask<Void, String, Void> {

        private List<ECGData> dataPoints = new ArrayList<>();

        public SaveDataPointsTask(List<ECGData> data) {
            super();
            dataPoints.addAll(data);
        }

        @Override
        protected Void doInBackground(Void params) {
            saveObject("jsonFiledataPoints", dataPoints);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log2.verbose(TAG, "SaveCacheTask stop");
            Intent intent = new Intent("com.brilerio.qtecg.file.ACTION_FILE_SAVE_COMPLETED");
            context.sendBroadcast(intent);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log2.verbose(TAG, "SaveCacheTask.onPreExecute");
        }
    }
}
