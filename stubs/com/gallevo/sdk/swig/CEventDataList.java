package com.gallevo.sdk.swig;

import java.util.ArrayList;

/**
 * Stands in for the native detector library's vector of CEventData (SWIG wrapper; the library is
 * not in this tree, see cdetectorlib): the per-detector event lists the SDK hands to CTripScorer,
 * as a Java list.
 */
public class CEventDataList extends ArrayList<CEventData> {

    public CEventDataList() {
    }
}
