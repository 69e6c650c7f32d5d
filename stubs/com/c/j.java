// Stand-in for the downloader library's progress value (com.c.j): a = bytes so far, b = total bytes.
package com.c;

public class j {
    public long a;
    public long b;

    public j(long soFar, long total) {
        a = soFar;
        b = total;
    }
}
