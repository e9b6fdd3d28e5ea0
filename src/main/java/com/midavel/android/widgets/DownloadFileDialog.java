/*
 * Downloads a URL to a local file behind a cancellable progress dialog, then hands the file to a
 * viewer app. The constructor fixes the file name, sets up the dialog, shows it and starts one
 * DownloadTask. The task copies the response on a worker thread, publishes percentages while it
 * copies, and on the UI thread either shows an error toast or calls open(). Cancelling the dialog
 * cancels the task, which stops the copy between reads and deletes the partial file. The MIME type
 * passed to the viewer comes from getMimeType, which tries the name's extension, then the URL
 * path, then the Content-Type header.
 */
package com.midavel.android.widgets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.midavel.android.R;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Locale;

/**
 * Downloads a file with the session cookies while showing progress, then opens it with the app
 * the system picks for its MIME type. Building the dialog starts it (call on the UI thread).
 * The file goes to the app's external files Download directory, or its cache directory when no
 * external storage is available, and is handed out through the FileProvider with authority
 * "<package>.fileprovider".
 */
public class DownloadFileDialog extends ProgressDialog {
    /**
     * Appended to the package name to form the FileProvider authority, so it has to match the
     * authority the provider is registered under or getUriForFile cannot resolve the file.
     */
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider";

    private final URI uri;
    private final String fileName;
    /**
     * One task per dialog, and an AsyncTask can execute only once, so a dialog instance downloads
     * exactly once.
     */
    private final DownloadTask task = new DownloadTask();

    /**
     * @param name the file name; when null or empty, the name in the URL
     */
    public DownloadFileDialog(Context context, URI uri, String name) {
        super(context);
        this.uri = uri;
        String fileName = name;
        // A null or empty name falls back to the name UrlRecognizer derives from the URL, with
        // "download" as the default it is given.
        if (fileName == null || fileName.isEmpty())
            fileName = UrlRecognizer.get(uri.toString()).getFileName("download");
        // A name is one path component.
        this.fileName = fileName.replace('/', '_').replace('\\', '_');

        setTitle(this.fileName);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Stays indeterminate until the first progress update, which comes only when the server
        // sends a Content-Length; the null number format hides the "done/max" text.
        setIndeterminate(true);
        setProgressNumberFormat(null);
        setCancelable(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) interrupts the worker and makes isCancelled() true, which the copy
                // loop checks before each write.
                task.cancel(true);
            }
        });
        // The dialog is shown before the task starts, so progress updates always land on a visible
        // dialog; both calls need the UI thread.
        show();
        task.execute();
    }

    private class DownloadTask extends AsyncTask<Void, Integer, File> {
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute; error stays null
         * unless an IOException was caught.
         */
        private String contentType = null;
        private Exception error = null;

        @Override
        protected File doInBackground(Void... params) {
            // FileOutputStream overwrites an earlier file of the same name in the same directory.
            final File file = new File(getDownloadDirectory(), fileName);
            try {
                // An HTTP error status makes getInputStream throw, so a failed response ends in
                // the catch below as error, not as a saved body.
                final HttpURLConnection connection = NetUtils.setupUrlConnection(uri.toURL());
                try {
                    // The session cookies go with it through the app's WebkitCookieManagerProxy.
                    final InputStream input = connection.getInputStream();
                    contentType = connection.getContentType();
                    // -1 when the server sends no length. In that case no progress is published
                    // and the bar stays indeterminate.
                    final int length = connection.getContentLength();
                    final OutputStream output = new FileOutputStream(file);
                    try {
                        // Copies in 16 KB chunks; read returns -1 at end of stream, which ends the
                        // loop.
                        final byte[] buffer = new byte[16384];
                        long done = 0;
                        for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                            // Cancellation is noticed only between chunks, so at most one more
                            // buffer is written after cancel.
                            if (isCancelled())
                                break;
                            output.write(buffer, 0, count);
                            done += count;
                            // done is a long, so done * 100 cannot overflow; for example, 50,000
                            // of 200,000 bytes publishes 25.
                            if (length > 0)
                                publishProgress((int) (done * 100 / length));
                        }
                    } finally {
                        // The file is closed before the input, and the connection is disconnected
                        // only after both, even when the copy throws.
                        output.close();
                        input.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                error = e;
            }
            // On a failure or a cancel, the partial file is removed and null is returned, so no
            // half-written file reaches open().
            if (error != null || isCancelled()) {
                file.delete();
                return null;
            }
            return file;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The first update switches the bar to determinate with a range of 0 to 100.
            setIndeterminate(false);
            setMax(100);
            setProgress(values[0]);
        }

        @Override
        protected void onCancelled(File file) {
            // Runs instead of onPostExecute when the task was cancelled. If the cancel came after
            // doInBackground returned a file, the file is deleted here.
            if (file != null)
                file.delete();
        }

        @Override
        protected void onPostExecute(File file) {
            // The dialog may no longer be showing, so it is dismissed only while it still is.
            if (isShowing())
                dismiss();
            if (file == null) {
                if (error != null)
                    error.printStackTrace();
                // The toast reads "name: reason", using the exception's message when there is one
                // and the downloadFailed string otherwise.
                Toast.makeText(getContext(), String.format("%s: %s", fileName,
                        error != null ? error.getLocalizedMessage() : getContext().getString(R.string.downloadFailed)), Toast.LENGTH_LONG).show();
                return;
            }
            open(file, contentType);
        }
    }

    private File getDownloadDirectory() {
        // getExternalFilesDir returns null when external storage is unavailable, hence the cache
        // fallback; mkdirs leaves an existing directory as it is.
        File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null)
            directory = getContext().getCacheDir();
        directory.mkdirs();
        return directory;
    }

    private void open(File file, String contentType) {
        final Context context = getContext();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // A content URI with a read grant lets the viewer app read a file in this app's
            // private directories.
            final Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, getMimeType(contentType));
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, String.format("%s: %s", fileName, context.getString(R.string.noAppToOpenFile)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * By the extension of the file name, else of the URL path, else the server's Content-Type.
     */
    private String getMimeType(String contentType) {
        String mimeType = mimeTypeOfName(fileName);
        if (mimeType == null && uri.getPath() != null)
            mimeType = mimeTypeOfName(uri.getPath());
        if (mimeType == null && contentType != null && !contentType.isEmpty())
            mimeType = contentType.split(";")[0].trim();
        return mimeType != null ? mimeType : "*/*";
    }

    private static String mimeTypeOfName(String name) {
        final int dot = name.lastIndexOf('.');
        // Returns null when there is no dot, when the dot is last, or when a slash follows the dot
        // (a dot in a directory name, as in "/v1.2/file"). "archive.tar.gz" looks up "gz".
        if (dot < 0 || dot == name.length() - 1 || name.indexOf('/', dot) >= 0)
            return null;
        // Lowercased with Locale.US, so "PDF" becomes "pdf" whatever the device locale.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
    }
}
