// Stand-in for the downloader library's OnStartOrResumeListener: called once the download begins.
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
