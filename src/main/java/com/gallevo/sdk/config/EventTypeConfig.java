/*
 * Gives each Thrift entry a type the settings can decode and encode again. Write hands the
 * instance to the shared ADAPTER, and read starts from a new builder. With no state, all instances
 * compare equal and share one hash.
 */
package com.gallevo.sdk.config;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * Thrift struct of an entry of the event-detection settings' enabled_event_types.
 * The SDK reads none of its fields: a read skips the whole struct, and it is written empty.
 */
public final class EventTypeConfig implements Struct {
  public static final Adapter<EventTypeConfig, EventTypeConfigBuilder> ADAPTER = new EventTypeConfigAdapter();

  private EventTypeConfig(EventTypeConfigBuilder builder) {
  }

  @Override
  public boolean equals(Object other) {
    // Any two instances are equal, since there is no field that could tell them apart.
    return other instanceof EventTypeConfig;
  }

  @Override
  public int hashCode() {
    return 16777619;
  }

  @Override
  public String toString() {
    return "EventTypeConfig{}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class EventTypeConfigAdapter implements Adapter<EventTypeConfig, EventTypeConfigBuilder> {
    @Override
    public EventTypeConfig read(Protocol protocol) throws IOException {
      return read(protocol, new EventTypeConfigBuilder());
    }

    @Override
    public EventTypeConfig read(Protocol protocol, EventTypeConfigBuilder builder) throws IOException {
      // Consumes the struct's begin, every field and its end, so the protocol is left at the next
      // field of the enclosing struct.
      ProtocolUtil.skip(protocol, TType.STRUCT);
      return builder.build();
    }

    @Override
    public void write(Protocol protocol, EventTypeConfig struct) throws IOException {
      protocol.writeStructBegin("EventTypeConfig");
      // The stop comes straight after the begin, so a reader finds no fields.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  public static final class EventTypeConfigBuilder implements StructBuilder<EventTypeConfig> {
    @Override
    public void reset() {
    }

    @Override
    public EventTypeConfig build() {
      return new EventTypeConfig(this);
    }
  }
}
