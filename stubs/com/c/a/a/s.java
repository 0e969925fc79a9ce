// Stand-in for a language detection profile source: the built-in "fa" profile.
package com.c.a.a;

public class s extends al {
    public s() {
        super("fa");
    }
}
