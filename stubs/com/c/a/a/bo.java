// Stand-in for a language detection profile source: the built-in "vi" profile.
package com.c.a.a;

public class bo extends al {
    public bo() {
        super("vi");
    }
}
