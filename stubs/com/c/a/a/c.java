// Stand-in for a language detection profile source: the built-in "ar" profile.
package com.c.a.a;

public class c extends al {
    public c() {
        super("ar");
    }
}
