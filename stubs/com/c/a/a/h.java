// Stand-in for a language detection profile source: the built-in "br" profile.
package com.c.a.a;

public class h extends al {
    public h() {
        super("br");
    }
}
