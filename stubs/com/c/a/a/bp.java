// Stand-in for a language detection profile source: the built-in "yi" profile.
package com.c.a.a;

public class bp extends al {
    public bp() {
        super("yi");
    }
}
