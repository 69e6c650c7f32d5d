// Stand-in for the downloader library's OnCancelListener; this stand-in never cancels.
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
