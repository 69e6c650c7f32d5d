// Stand-in for the downloader library's entry point (com.c.g): g.a(url, dir, name).a() gives a request that downloads over HttpURLConnection.
package com.c;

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

public final class g {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** Starts describing a download of url into dirPath/fileName. */
    public static Builder a(String url, String dirPath, String fileName) {
        return new Builder(url, new File(dirPath, fileName));
    }

    public static final class Builder {
        private final String url;
        private final File target;

        Builder(String url, File target) {
            this.url = url;
            this.target = target;
        }

        /** Builds the request. */
        public Request a() {
            return new Request(url, target);
        }
    }

    public static final class Request {
        private final String url;
        private final File target;
        private final Handler main = new Handler(Looper.getMainLooper());
        private f started;
        private e progress;

        Request(String url, File target) {
            this.url = url;
            this.target = target;
        }

        public Request a(f listener) {
            started = listener;
            return this;
        }

        /** Pausing is not offered, so this listener is never called. */
        public Request a(d listener) {
            return this;
        }

        /** Cancelling is not offered, so this listener is never called. */
        public Request a(b listener) {
            return this;
        }

        public Request a(e listener) {
            progress = listener;
            return this;
        }

        /** Starts the download on a background thread; every callback arrives on the main thread. */
        public int a(final c listener) {
            final int id = NEXT_ID.getAndIncrement();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        download();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.a();
                            }
                        });
                    } catch (final IOException ex) {
                        target.delete();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.a(new com.c.a(String.valueOf(ex.getMessage())));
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
                    started.a();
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
                            final j p = new j(done, total);
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.a(p);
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
