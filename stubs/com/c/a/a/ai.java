// Stand-in for a language detection profile source: the built-in "ko" profile.
package com.c.a.a;

public class ai extends al {
    public ai() {
        super("ko");
    }
}
