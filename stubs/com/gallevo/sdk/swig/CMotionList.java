package com.gallevo.sdk.swig;

import java.util.ArrayList;

/**
 * Stands in for the native detector library's vector of CMotion (SWIG wrapper; the library is not
 * in this tree, see cdetectorlib): the motion samples the SDK's DataSourceAdapter serves, as a
 * Java list.
 */
public class CMotionList extends ArrayList<CMotion> {

    /**
     * Makes an empty list with room for that many elements; the caller then adds them.
     */
    public CMotionList(int capacity) {
        super(capacity);
    }
}
