// Stand-in for the language detection library's exception: the language cannot be told.
package com.a.a.a;

public class d extends Exception {
    public d(String message) {
        super(message);
    }
}
