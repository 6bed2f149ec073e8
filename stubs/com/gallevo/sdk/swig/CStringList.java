package com.gallevo.sdk.swig;

import java.util.ArrayList;

/**
 * Stands in for the native detector library's vector of String (SWIG wrapper; the library is not
 * in this tree, see cdetectorlib): the ids CTripProcessor reports as enabled, as a Java list.
 */
public class CStringList extends ArrayList<String> {

    public CStringList() {
    }
}
