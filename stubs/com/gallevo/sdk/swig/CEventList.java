package com.gallevo.sdk.swig;

import java.util.ArrayList;

/**
 * Stands in for the native detector library's vector of CEvent (SWIG wrapper; the library is not
 * in this tree, see cdetectorlib): the events of one detector, as the SDK hands them to
 * CTripScorer, as a Java list.
 */
public class CEventList extends ArrayList<CEvent> {

    public CEventList() {
    }
}
