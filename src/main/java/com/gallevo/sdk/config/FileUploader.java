/*
 * Uploads SDK diagnostic files to a backend as an AsyncTask, one HTTP POST per file through
 * HttpClient.uploadFile: matching shared-preference files, each entry of the SDK log directory
 * zipped on its own, then matching databases. onPreExecute and onPostExecute call ServiceStarter
 * with codes 1 and 2 around the background work, and onPostExecute reports one success or error
 * result to the optional callback. doInBackground writes the uploadSucceeded field, and
 * onPostExecute reads it afterwards, since AsyncTask runs them in that order. The three groups run
 * in sequence, and the first group that fails stops the ones after it.
 */
package com.gallevo.sdk.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUploader extends AsyncTask {

    /**
     * Always the application context taken in the constructor, never the context passed in.
     */
    @SuppressLint("StaticFieldLeak")
    private Context appContext;
    /**
     * URL-encoded in the constructor, so it can go straight into the upload path.
     */
    private String userId;
    private String sdkKey;
    /**
     * Written by doInBackground and read by onPostExecute; the initial true never survives,
     * because both branches of doInBackground assign it.
     */
    private boolean uploadSucceeded = true;
    private GallevoNotificationContainer notificationContainer;

    /**
     * May be null; onPostExecute then skips reporting but still calls ServiceStarter.
     */
    private GallevoOperationCallback operationCallback;

    /**
     * Uploads each file in the shared_prefs directory beside the files directory whose name starts
     * with the SDK prefix. Returns true when the directory is absent or no file matches.
     */
    private static boolean uploadSharedPreferences(Context appContext, String userId, String sdkKey) {
        GallevoLogger.debug("FileUploaderTask", "uploadSharedPreferences",
                "Uploading sharedPreferences File");
        File sharedPrefsDir = new File(appContext.getFilesDir().getParent() + "/shared_prefs");
        boolean updateSuccess = true;
        if (sharedPrefsDir.isDirectory()) {
            File[] prefsFiles = sharedPrefsDir.listFiles();
            for (File prefsFile : prefsFiles) {
                if (prefsFile.getName().startsWith("com.gallevo.sdk._prefs")) {
                    // The file name becomes the last path segment and the SDK key a query
                    // parameter; userId is already encoded.
                    String
                        uploadURL =
                        String.format(Locale.US,
                            "https://sdk-backend-api.example/v1/upload_file/%s/%s?sdkkey=%s", userId,
                            prefsFile.getName(), sdkKey);
                    // Once one upload fails, the && short-circuits, so later matching files are
                    // not sent and the result stays false.
                    updateSuccess = updateSuccess && HttpClient.uploadFile(prefsFile, uploadURL);
                }
            }
        }
        return updateSuccess;
    }

    /**
     * Only databases whose name starts with "com.gallevo.sdk.db." are sent; with no match the
     * result is true.
     */
    private static boolean uploadCentralDatastore(Context appContext, String userId, String sdkKey) {
        GallevoLogger.debug("FileUploaderTask", "uploadCentralDatastore",
                "Uploading CentralDatastore File");
        String[] databases = appContext.databaseList();
        boolean updateSuccess = true;
        for (String database : databases) {
            if (database.startsWith("com.gallevo.sdk.db.")) {
                // getDatabasePath maps the database name to its file in the app's database
                // directory.
                File uploadFile = appContext.getDatabasePath(database);
                String
                    uploadURL =
                    String.format(Locale.US,
                        "https://sdk-backend-api.example/v1/upload_file/%s/%s?sdkkey=%s", userId,
                        database, sdkKey);
                // As with shared preferences, after the first failure the remaining databases are
                // skipped.
                updateSuccess = updateSuccess && HttpClient.uploadFile(uploadFile, uploadURL);
            }
        }
        return updateSuccess;
    }

    /**
     * Zips each entry of the SDK log directory into its own archive, uploads it, then deletes the
     * archive. For example, entry "log1" becomes "log1.zip" in the same directory and is sent as
     * the last URL segment.
     */
    private static boolean uploadLogsAsZip(Context appContext, String userId, String sdkKey) {
        GallevoLogger.debug("FileUploaderTask", "uploadLogAsZip", "Uploading Logs File");
        // Runs before the directory is listed, so whatever flushAll writes is included in the
        // zips.
        LogBuffers.flushAll();
        File sdkDir = LogFileManager.getSdkDir(appContext);
        File[] logFiles = sdkDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; that counts as
        // nothing to upload, not as failure.
        if (logFiles == null) {
            return true;
        }
        boolean updateSuccess = true;
        // The list is taken before any archive is created, so this run's zips are not zipped
        // themselves.
        for (File logFile : logFiles) {
            String uploadZipFileName = logFile.getName() + ".zip";
            try {
                // Keeping the folder and entry name separate lets addToZip recurse when the entry
                // is a directory.
                String sourceFolder = sdkDir.getPath();
                String targetFolder = logFile.getName();
                File uploadFile = new File(sourceFolder, uploadZipFileName);
                FileOutputStream fos = new FileOutputStream(uploadFile);
                ZipOutputStream zos = new ZipOutputStream(fos);
                // The stream must be closed before the upload, because closing writes the end of
                // the zip to disk.
                try {
                    addToZip(sourceFolder, targetFolder, zos);

                    zos.flush();
                } finally {
                    zos.close();
                }

                String uploadURL = String.format(Locale.US,
                    "https://sdk-backend-api.example/v1/upload_file/%s/%s?sdkkey=%s", userId,
                    uploadZipFileName, sdkKey);
                uploadFile = new File(sdkDir.getPath(), uploadZipFileName);
                // After an earlier failure the && skips the upload, but the archive is still built
                // and then deleted.
                updateSuccess = updateSuccess && HttpClient.uploadFile(uploadFile, uploadURL);
                // Deleted whatever the upload result; the boolean from delete is ignored.
                uploadFile.delete();
            } catch (Exception e) {
                // Any error, including one while zipping, marks the whole run failed but moves on
                // to the next file; a partial zip is deleted.
                updateSuccess = false;
                new File(sdkDir.getPath(), uploadZipFileName).delete();
                GallevoLogger.debug("FileUploaderTask", "uploadLogAsZip",
                        "Error uploading log files: " + e.getMessage());
            }
        }
        return updateSuccess;
    }

    /**
     * Adds source/target depth-first, giving no entry to a directory itself, so empty directories
     * are omitted. Each file's entry name is its parent path plus its name, so entries carry the
     * full directory path. For example, source "/x/sdk" with target "logs" holding "a.txt"
     * recurses with source "/x/sdk/logs" and writes the entry "/x/sdk/logs/a.txt".
     */
    private static void addToZip(String source, String target, ZipOutputStream zos) throws IOException {
        File file = new File(source, target);
        if (file.isDirectory()) {
            for (String nestedFileName : file.list()) {
                addToZip(source + File.separator + target, nestedFileName, zos);
            }
        } else {
            FileInputStream fis = new FileInputStream(file);
            ZipEntry ze = new ZipEntry(source + File.separator + file.getName());
            zos.putNextEntry(ze);
            // Copies in 1 KB chunks until read returns -1 at end of file.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
            fis.close();
        }
    }

    public FileUploader(Context context, String userId, String sdkKey, GallevoNotificationContainer notificationContainer, GallevoOperationCallback operationCallback) {
        appContext = context.getApplicationContext();
        // The single-argument URLEncoder.encode uses the platform default charset; sdkKey is
        // stored unencoded.
        this.userId = URLEncoder.encode(userId);
        this.sdkKey = sdkKey;
        this.notificationContainer = notificationContainer;
        this.operationCallback = operationCallback;
    }

    @Override
    protected final void onPreExecute() {
        // Runs on the main thread before doInBackground and passes code 1 and the notification
        // container.
        ServiceStarter.startFileUploaderService(appContext, 1,
            notificationContainer);
    }

    @Override
    protected final void onPostExecute(Object nothing) {
        // Runs on the main thread after doInBackground, so uploadSucceeded holds the final outcome
        // here.
        if (operationCallback != null) {
            GallevoOperationResult result;
            if (uploadSucceeded) {
                result = GallevoOperationResult.createSuccess();
            } else {
                // Every failure, including no connection or isUploadDisabled, maps to this one
                // error code and message.
                result = GallevoOperationResult.createError(GallevoErrorCode.GALLEVO_DEBUG_UPLOAD_ERROR, "Cannot upload RoadsenseData on device as network connectivity is unavailable or is flaky. Roadsense "
                    + " requires network connectivity. Try again after connecting the device to a reliable network.");
            }
            operationCallback.onCompletion(result);
        }
        // Called after the callback returns, with code 2, whether or not a callback was given.
        ServiceStarter.startFileUploaderService(appContext, 2,
            notificationContainer);
    }

    @Override
    protected final Object doInBackground(Object[] nothing) {
        // With no connection or uploads disabled, nothing is sent and the run is reported as
        // failed.
        if (!NetworkUtils.isNetworkConnected(appContext) || ManifestFlags.isUploadDisabled(appContext)) {
            uploadSucceeded = false;
        } else {
            uploadSucceeded = uploadSharedPreferences(appContext, userId, sdkKey);
            // The order matters: logs go only after every preference upload succeeds, and
            // databases only after the logs.
            uploadSucceeded = uploadSucceeded && uploadLogsAsZip(appContext, userId, sdkKey);
            uploadSucceeded = uploadSucceeded && uploadCentralDatastore(appContext, userId, sdkKey);
        }
        return null;
    }
}
