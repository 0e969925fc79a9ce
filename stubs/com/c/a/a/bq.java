// Stand-in for a language detection profile source: the built-in "zh-CN" profile.
package com.c.a.a;

public class bq extends al {
    public bq() {
        super("zh-CN");
    }
}
