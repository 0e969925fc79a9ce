// Stand-in for a language detection profile source: the built-in "id" profile.
package com.c.a.a;

public class ad extends al {
    public ad() {
        super("id");
    }
}
