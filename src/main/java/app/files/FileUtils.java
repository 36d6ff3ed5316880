package app.files;

import android.content.Context;

import app.util.NetworkUtils;

import java.io.File;

import settings.Prefs;

/**
 * The app's folders under the files dir: recordings, uploads waiting for the worker (notes and
 * selections), backup copies of recordings whose upload failed, and uploads the worker gave up on.
 */
public class FileUtils {

    private static File dir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    public static File getRecordingDir(Context context) {
        return dir(context, "recordings");
    }

    public static File getUploadDir(Context context) {
        return dir(context, "upload");
    }

    /**
     * The folder for backup copies of recordings that are waiting for upload.
     */
    public static File getBackupDir(Context context) {
        return dir(context, "backup");
    }

    public static File getFailedDir(Context context) {
        return dir(context, "failed");
    }

    public static boolean isBackupDisabled(Context context) {
        return "true".equals(Prefs.getString(context, "KEY_BACKUP_DISABLED"));
    }

    public static void moveToFailedDir(File file, Context context) {
        File failedDir = getFailedDir(context);
        if (file != null && failedDir != null) {
            file.renameTo(new File(failedDir, file.getName()));
        }
    }

    /** Recordings waiting for upload: the backup copies and those the worker gave up on. */
    public static int getCachedItemCount(Context context) {
        int count = 0;
        for (File dir : new File[]{getBackupDir(context), getFailedDir(context)}) {
            String[] names = dir == null ? null : dir.list((parent, name) -> name.endsWith(".json"));
            count += names == null ? 0 : names.length;
        }
        return count;
    }

    public static boolean hasCachedReport(Context context, String fileName) {
        File dir = getBackupDir(context);
        return dir != null && fileName != null && new File(dir, fileName).exists();
    }

    /**
     * Drops the empty files that a failed write leaves in the backup and upload folders.
     */
    public static void clearOldState(Context context) {
        for (File dir : new File[]{getBackupDir(context), getUploadDir(context)}) {
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (f.isFile() && f.length() == 0) f.delete();
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
