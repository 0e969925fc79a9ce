// Stand-in for a language detection profile source: the built-in "hr" profile.
package com.c.a.a;

public class aa extends al {
    public aa() {
        super("hr");
    }
}
