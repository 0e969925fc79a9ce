// Stand-in for a language detection profile source: the built-in "mr" profile.
package com.c.a.a;

public class ao extends al {
    public ao() {
        super("mr");
    }
}
