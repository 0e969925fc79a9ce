// Stand-in for a language detection profile source: the built-in "cy" profile.
package com.c.a.a;

public class k extends al {
    public k() {
        super("cy");
    }
}
