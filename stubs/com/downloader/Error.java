// Stand-in for the downloader library's Error: a download failure carrying a message.
package com.downloader;

public class Error {
    public final String message;

    public Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Download error: " + message;
    }
}
