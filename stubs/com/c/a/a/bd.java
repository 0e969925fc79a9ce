// Stand-in for a language detection profile source: the built-in "sq" profile.
package com.c.a.a;

public class bd extends al {
    public bd() {
        super("sq");
    }
}
