// Stand-in for a language detection profile source: the built-in "zh-TW" profile.
package com.c.a.a;

public class br extends al {
    public br() {
        super("zh-TW");
    }
}
