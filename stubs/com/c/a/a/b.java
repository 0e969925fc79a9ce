// Stand-in for a language detection profile source: the built-in "an" profile.
package com.c.a.a;

public class b extends al {
    public b() {
        super("an");
    }
}
