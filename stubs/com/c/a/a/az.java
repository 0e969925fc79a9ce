// Stand-in for a language detection profile source: the built-in "ru" profile.
package com.c.a.a;

public class az extends al {
    public az() {
        super("ru");
    }
}
