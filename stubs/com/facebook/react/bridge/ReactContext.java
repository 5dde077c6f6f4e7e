// Stand-in for React Native (a host program): the context that modules reach JavaScript through.
// Its JS side records every emitted event so that an example or a test can read it.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
    public ReactContext(Context base) {
        super(base);
    }
}
