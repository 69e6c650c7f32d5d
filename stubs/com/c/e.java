// Stand-in for the downloader library's progress listener (com.c.e): receives bytes so far and total.
package com.c;

public interface e {
    void a(j progress);
}
