// Stand-in for the downloader library's entry point: init does nothing, as downloads need no set-up here.
package com.downloader;

import android.content.Context;

public final class Downloader {

    public static void init(Context context) {
    }
}
