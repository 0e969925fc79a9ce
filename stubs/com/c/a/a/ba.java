// Stand-in for a language detection profile source: the built-in "sk" profile.
package com.c.a.a;

public class ba extends al {
    public ba() {
        super("sk");
    }
}
