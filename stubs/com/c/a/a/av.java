// Stand-in for a language detection profile source: the built-in "pa" profile.
package com.c.a.a;

public class av extends al {
    public av() {
        super("pa");
    }
}
