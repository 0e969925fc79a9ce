// Stand-in for a language detection profile source: the built-in "be" profile.
package com.c.a.a;

public class e extends al {
    public e() {
        super("be");
    }
}
