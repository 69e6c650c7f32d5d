// Stand-in for the downloader library's OnProgressListener: receives bytes so far and total.
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
