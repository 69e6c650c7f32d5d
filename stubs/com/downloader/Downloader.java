// Stand-in for the downloader library's entry point: init only remembers the application context.
package com.downloader;

import android.content.Context;

public final class Downloader {
    static volatile Context appContext;

    private Downloader() {
    }

    public static void init(Context context) {
        appContext = context;
    }
}
