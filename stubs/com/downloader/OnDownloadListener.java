// Stand-in for the downloader library's OnDownloadListener: onDownloadComplete() on success, onError(error) on failure.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
