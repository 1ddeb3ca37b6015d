// Stand-in for React Native's bridge, whose maps and arrays live in a JNI library with no desktop build.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable reason);
}
