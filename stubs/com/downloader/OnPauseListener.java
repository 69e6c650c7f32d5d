// Stand-in for the downloader library's OnPauseListener; this stand-in never pauses.
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
