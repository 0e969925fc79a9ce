// Stand-in for a language detection profile source: the built-in "tr" profile.
package com.c.a.a;

public class bl extends al {
    public bl() {
        super("tr");
    }
}
