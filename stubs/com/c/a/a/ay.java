// Stand-in for a language detection profile source: the built-in "ro" profile.
package com.c.a.a;

public class ay extends al {
    public ay() {
        super("ro");
    }
}
