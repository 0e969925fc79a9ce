// Stand-in for a language detection profile source: the built-in "ast" profile.
package com.c.a.a;

public class d extends al {
    public d() {
        super("ast");
    }
}
