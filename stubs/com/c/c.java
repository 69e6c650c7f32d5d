// Stand-in for the downloader library's completion listener (com.c.c): a() on success, a(error) on failure.
package com.c;

public interface c {
    void a();

    void a(a error);
}
