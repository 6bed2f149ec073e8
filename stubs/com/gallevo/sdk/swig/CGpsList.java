package com.gallevo.sdk.swig;

import java.util.ArrayList;

/**
 * Stands in for the native detector library's vector of CGps (SWIG wrapper; the library is not in
 * this tree, see cdetectorlib): the GPS fixes the SDK's DataSourceAdapter serves, as a Java list.
 */
public class CGpsList extends ArrayList<CGps> {

    /**
     * Makes an empty list with room for that many elements; the caller then adds them.
     */
    public CGpsList(int capacity) {
        super(capacity);
    }
}
