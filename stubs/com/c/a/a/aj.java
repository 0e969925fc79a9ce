// Stand-in for a language detection profile source: the built-in "lt" profile.
package com.c.a.a;

public class aj extends al {
    public aj() {
        super("lt");
    }
}
