// Stand-in for the downloader library's error (com.c.a): a download failure carrying a message.
package com.c;

public class a {
    public final String message;

    public a(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Download error: " + message;
    }
}
