// Stand-in for the downloader library's cancel listener (com.c.b): no methods; this stand-in never cancels.
package com.c;

public interface b {
}
