// Stand-in for a language detection profile source: the built-in "pl" profile.
package com.c.a.a;

public class aw extends al {
    public aw() {
        super("pl");
    }
}
