package app.device.sync;

import android.content.Context;

import core.logging.Logger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.File;

/** File download and upload for the remote command tool; the URLs are absolute. */
public class FileTransfer {

    /** Saves url to file, keeping it only when its MD5 matches md5 (when given). */
    public static void downloadFile(Context context, File file, String url, String md5) {
        boolean saved = ApiClient.download(context, file, url, md5, progress -> {
        });
        Logger.info(FileTransfer.class, (saved ? "Downloaded " : "Download failed: ") + url + " -> " + file);
    }

    /** Posts file to url as a multipart form (field "file"). */
    public static void uploadFile(Context context, File file, String url) {
        String reply = ApiClient.call(context, () -> new Request.Builder().url(url).post(new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build()).build(), ResponseBody::string);
        Logger.info(FileTransfer.class, (reply != null ? "Uploaded " : "Upload failed: ") + file + " -> " + url);
    }
}
