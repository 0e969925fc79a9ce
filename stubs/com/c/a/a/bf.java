// Stand-in for a language detection profile source: the built-in "sv" profile.
package com.c.a.a;

public class bf extends al {
    public bf() {
        super("sv");
    }
}
