// Stand-in for the downloader library's entry point, PRDownloader: download(url, dir, name).build() gives a request that downloads over HttpURLConnection.
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public final class PRDownloader {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** Downloads need no set-up here. */
    public static void initialize(Context context) {
    }

    /** Starts describing a download of url into dirPath/fileName. */
    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, new File(dirPath, fileName));
    }

    public static final class DownloadRequestBuilder {
        private final String url;
        private final File target;

        DownloadRequestBuilder(String url, File target) {
            this.url = url;
            this.target = target;
        }

        /** Builds the request. */
        public DownloadRequest build() {
            return new DownloadRequest(url, target);
        }
    }

    public static final class DownloadRequest {
        private final String url;
        private final File target;
        private final Handler main = new Handler(Looper.getMainLooper());
        private OnStartOrResumeListener started;
        private OnProgressListener progress;

        DownloadRequest(String url, File target) {
            this.url = url;
            this.target = target;
        }

        public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
            started = listener;
            return this;
        }

        /** Pausing is not offered, so this listener is never called. */
        public DownloadRequest setOnPauseListener(OnPauseListener listener) {
            return this;
        }

        /** Cancelling is not offered, so this listener is never called. */
        public DownloadRequest setOnCancelListener(OnCancelListener listener) {
            return this;
        }

        public DownloadRequest setOnProgressListener(OnProgressListener listener) {
            progress = listener;
            return this;
        }

        /** Starts the download on a background thread; every callback arrives on the main thread. */
        public int start(final OnDownloadListener listener) {
            final int id = NEXT_ID.getAndIncrement();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        download();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadComplete();
                            }
                        });
                    } catch (final IOException ex) {
                        target.delete();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new Error(String.valueOf(ex.getMessage())));
                            }
                        });
                    }
                }
            }, "download-" + id).start();
            return id;
        }

        private void download() throws IOException {
            main.post(new Runnable() {
                @Override
                public void run() {
                    started.onStartOrResume();
                }
            });
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                final long total = conn.getContentLengthLong();
                target.getParentFile().mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[16 * 1024];
                    long done = 0;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        // The app divides by the total, so progress is reported only when it is known.
                        if (total > 0) {
                            final Progress p = new Progress(done, total);
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.onProgress(p);
                                }
                            });
                        }
                    }
                }
            } finally {
                conn.disconnect();
            }
        }
    }
}
