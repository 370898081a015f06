package app.device.sync;

import android.content.Context;

import app.data.json.JsonCodec;
import app.device.DeviceInfo;
import app.installer.util.HashUtils;
import core.logging.Logger;

import io.fieldx.api.device.model.net.Envelope;
import io.fieldx.api.device.model.net.NetResponse;
import io.fieldx.lib.FieldXLibrary;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/**
 * Talks to the management server (setting {@code app_ServerUrl}) over okhttp. Calls run on the
 * calling thread; while the device is blocked nothing is sent or fetched, and a failed call is
 * logged and gives null.
 */
public class ApiClient {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** Receives the download progress in percent. */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    interface BodyReader<T> {
        T read(ResponseBody body) throws Exception;
    }

    /** Saves url as dir/fileName, keeping it only when its MD5 matches md5 (when given). */
    public void downloadFile(File dir, String url, String fileName, String md5, ProgressListener listener) {
        download(FieldXLibrary.get().getContext(), new File(dir, fileName), url, md5, listener);
    }

    /** Posts text to the server's shell endpoint. */
    public static void postShell(Context ctx, String text) {
        send(ctx, "shell", new Envelope<>(DeviceInfo.getImeiNumber(ctx), text), NetResponse.class);
    }

    static boolean download(Context ctx, File file, String url, String md5, ProgressListener listener) {
        Boolean saved = call(ctx, () -> new Request.Builder().url(url).build(), body -> {
            // written beside the target and moved into place only once the MD5 check passes
            File part = new File(file.getPath() + ".part");
            try {
                file.getParentFile().mkdirs();
                long total = body.contentLength(), done = 0;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            listener.onProgress((int) (done * 100 / total));
                        }
                    }
                }
                if (StringUtils.isNotEmpty(md5) && !md5.equalsIgnoreCase(HashUtils.hashFileHex(part.getPath()))) {
                    throw new IOException("MD5 mismatch, discarded " + file);
                }
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (Exception e) {
                part.delete();
                throw e;
            }
        });
        return saved != null;
    }

    /**
     * Sends body as JSON (a GET when body is null) to path under the server URL with the given
     * query name/value pairs, and gives the resp of the NetResponse reply (decoded as replyType)
     * when its code is SUCCESS, else null.
     */
    static <T> T send(Context ctx, String path, Object body, Type replyType, String... query) {
        NetResponse<T> reply = call(ctx, () -> {
            HttpUrl.Builder url = HttpUrl.get(FieldXLibrary.getConfigString(ctx, "app_ServerUrl")).resolve(path).newBuilder();
            for (int i = 0; i + 1 < query.length; i += 2) {
                url.addQueryParameter(query[i], query[i + 1]);
            }
            Request.Builder request = new Request.Builder().url(url.build());
            return (body == null ? request : request.post(RequestBody.create(JSON, JsonCodec.GSON.toJson(body)))).build();
        }, b -> JsonCodec.GSON.fromJson(b.string(), replyType));
        if (reply == null || reply.getCode() != NetResponse.SUCCESS) {
            Logger.info(ApiClient.class, path + ": no result" + (reply == null ? "" : ", " + reply.getCode() + " " + reply.getMessage()));
            return null;
        }
        return reply.getResp();
    }

    /** Runs the request and reads its successful reply; null when blocked or on any failure. */
    static <T> T call(Context ctx, Callable<Request> request, BodyReader<T> reader) {
        if (FieldXLibrary.get().isBlocked(ctx)) {
            Logger.info(ApiClient.class, "Device is blocked: nothing is sent or fetched");
            return null;
        }
        try (Response response = CLIENT.newCall(request.call()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(response.request().url() + " answered " + response.code());
            }
            return reader.read(response.body());
        } catch (Exception e) {
            Logger.error(ApiClient.class, "Server call failed: " + e);
            return null;
        }
    }
}
