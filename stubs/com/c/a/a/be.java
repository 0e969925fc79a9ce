// Stand-in for a language detection profile source: the built-in "sr" profile.
package com.c.a.a;

public class be extends al {
    public be() {
        super("sr");
    }
}
