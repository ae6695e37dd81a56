// Stand-in for the PRDownloader class com.downloader.request.DownloadRequest, written for this
// project (the library is not available in this build). start() fetches the URL with OkHttp on a
// background thread into dirPath/fileName (through a temporary file) and reports on the main
// thread; cancel() stops it and removes the partial file.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DownloadRequest {

    private static final ExecutorService DOWNLOADS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "downloads");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger IDS = new AtomicInteger();

    private final DownloadRequestBuilder builder;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ids count up from 1 for each request built, so the same URL and target get a new id every
     * time. The library derives the id from url, dirPath and fileName.
     */
    private final int downloadId = IDS.incrementAndGet();
    private volatile boolean cancelled;

    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;

    DownloadRequest(DownloadRequestBuilder builder) {
        this.builder = builder;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    /** Kept for the caller; this stand-in has no pause. */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void cancel() {
        cancelled = true;
    }

    public int start(OnDownloadListener listener) {
        DOWNLOADS.execute(() -> run(listener));
        return downloadId;
    }

    private void run(OnDownloadListener listener) {
        post(() -> {
            if (onStartOrResumeListener != null) onStartOrResumeListener.onStartOrResume();
        });
        PRDownloaderConfig config = PRDownloader.getConfig();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS)
                .build();
        Request.Builder request = new Request.Builder().url(builder.url);
        // As the app's own client: the run setting facility.api.redirect (a base URL) takes every
        // request to that server.
        HttpUrl redirect = HttpUrl.parse(System.getProperty("facility.api.redirect", ""));
        if (redirect != null) {
            request.url(HttpUrl.get(builder.url).newBuilder()
                    .scheme(redirect.scheme()).host(redirect.host()).port(redirect.port()).build());
        }
        for (Map.Entry<String, String> header : builder.headers.entrySet()) {
            if (header.getValue() != null) request.header(header.getKey(), header.getValue());
        }
        File target = new File(builder.dirPath, builder.fileName);
        File partial = new File(builder.dirPath, builder.fileName + ".part");
        try (Response response = client.newCall(request.build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                // The message here is the HTTP status reason phrase. The library fills
                // serverErrorMessage from the response's error body and also keeps the header
                // fields.
                Error error = Error.server(response.code(), response.message());
                post(() -> listener.onError(error));
                return;
            }
            long total = body.contentLength();
            long written = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled) break;
                    out.write(buffer, 0, read);
                    written += read;
                    Progress progress = new Progress(written, total);
                    post(() -> {
                        if (onProgressListener != null) onProgressListener.onProgress(progress);
                    });
                }
            }
            if (cancelled) {
                partial.delete();
                post(() -> {
                    if (onCancelListener != null) onCancelListener.onCancel();
                });
                return;
            }
            if (target.exists() && !target.delete() || !partial.renameTo(target)) {
                throw new IOException("cannot move the download to " + target);
            }
            post(listener::onDownloadComplete);
        } catch (Exception e) {
            partial.delete();
            Error error = Error.connection(e);
            post(() -> listener.onError(error));
        }
    }

    private void post(Runnable runnable) {
        main.post(runnable);
    }
}
