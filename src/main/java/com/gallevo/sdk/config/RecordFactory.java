/*
 * Abstract source of new instances of a DataPoint subtype, through create.
 */
package com.gallevo.sdk.config;

public abstract class RecordFactory<T extends DataPoint> {

  public abstract T create();
}
