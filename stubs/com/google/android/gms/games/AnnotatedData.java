// Stand-in for Play Games Services v1's AnnotatedData (play-services-games, not served): the data a
// load returned.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
