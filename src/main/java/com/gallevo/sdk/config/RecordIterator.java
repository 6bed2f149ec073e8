/*
 * Walks DataStore records of one type from startTime toward endTime in pages of 2000, querying the
 * next page only when the current one is used up. hasNext steps past records that shouldSkip
 * rejects, and nextRecord returns records in page order.
 */
package com.gallevo.sdk.config;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class RecordIterator<T extends DataPoint> implements Iterator {
  private final long endTime;
  private final DataStore store;
  private final Class<T> recordType;
  private final int pageSize;
  public List<T> page;
  private int index = 0;

  public RecordIterator(DataStore store, Class<T> recordType, long startTime, long endTime) {
    this.store = store;
    this.recordType = recordType;
    this.endTime = endTime;
    this.pageSize = 2000;
    page = store.query(recordType, startTime, endTime, pageSize);
  }

  private boolean advance() {
    if (page == null)
      return false;
    if (index == page.size() && !page.isEmpty()) {
      // The next page starts at the last record's timestamp plus one, so a last record at 1000
      // queries from 1001; if that reaches endTime, or the page is empty, iteration ends.
      long pageStart = page.get(page.size() - 1).timestamp + 1;
      if (pageStart < endTime) {
        page = store.query(recordType, pageStart, endTime, pageSize);
        index = 0;
      }
    }
    return index < page.size();
  }

  @Override public boolean hasNext() {
    // Skipped records are consumed here, so index rests on the next record to return.
    while (advance() && shouldSkip(page.get(index))) {
      index++;
    }
    return advance();
  }

  @Override public Object next() {
    return nextRecord();
  }

  public T nextRecord() {
    // hasNext loads the next page and steps over skipped records when the caller has not.
    if (!hasNext()) {
      throw new NoSuchElementException("No datapoint to iterate");
    }
    T rec = page.get(index);
    index++;
    return rec;
  }

  @Override public void remove() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Remove not supported when iterating datastore");
  }

  protected boolean shouldSkip(T record) {
    return false;
  }
}
