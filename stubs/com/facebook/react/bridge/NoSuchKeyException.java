// Stand-in for React Native (a host program): thrown when a map lacks a number or flag asked for.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
    public NoSuchKeyException(String name) {
        super(name);
    }
}
