// Stand-in for the downloader library's paused listener (com.c.d); this stand-in never pauses.
package com.c;

public interface d {
    void a();
}
