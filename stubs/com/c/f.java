// Stand-in for the downloader library's started listener (com.c.f): called once the download begins.
package com.c;

public interface f {
    void a();
}
