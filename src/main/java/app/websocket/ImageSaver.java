/*
 * Downloads an image over HTTP into the public Pictures folder and reports the outcome as a JSON
 * string: success plus either path, or errorCode and message.
 */
package app.websocket;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads an image and saves it under Pictures/<album>, then lets the media scanner see it. */
public final class ImageSaver {
    public final Context context;

    public ImageSaver(Context context) {
        this.context = context;
    }

    public String saveImage(String url, String fileName, String albumName) {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
            // An empty fileName becomes IMG_ plus the current milliseconds plus .jpg; the album
            // folder sits under Pictures.
            File file = new File(dir, fileName.isEmpty() ? "IMG_" + System.currentTimeMillis() + ".jpg" : fileName);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            int code = conn.getResponseCode();
            // Any status other than 200, such as 404, returns DOWNLOAD_FAILED with the message
            // HTTP 404 and writes no file.
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return new JSONObject().put("success", false).put("errorCode", "DOWNLOAD_FAILED").put("message", "HTTP " + code).toString();
            }
            dir.mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read reports the end of the stream.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            return new JSONObject().put("success", true).put("path", file.getAbsolutePath()).toString();
        } catch (Exception e) {
            // Any failure, including a null fileName or a write error, becomes SAVE_FAILED; the
            // message is quoted for JSON, and a null message reads as null.
            return "{\"success\":false,\"errorCode\":\"SAVE_FAILED\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }
}
