package com.gallevo.sdk.config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderTest {

    /** Throws UnsatisfiedLinkError when native-lib cannot be found on java.library.path. */
    @Test
    public void loadsTheNativeLibrary() {
        NativeLoader.initialize(RuntimeEnvironment.getApplication());
    }
}
