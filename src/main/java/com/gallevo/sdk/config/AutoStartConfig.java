/*
 * An empty Thrift struct whose one adapter handles every read and write, with a builder that only
 * constructs. All instances are interchangeable.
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
 * Thrift struct of the auto-start settings (SdkConfig.autoStartConfig).
 * The SDK reads none of its fields: a read skips the whole struct, and it is written empty.
 */
public final class AutoStartConfig implements Struct {
  /**
   * Shared and stateless, so one adapter serves all threads; write() below delegates to it.
   */
  public static final Adapter<AutoStartConfig, AutoStartConfigBuilder> ADAPTER = new AutoStartConfigAdapter();

  /**
   * There are no fields to copy, so the builder is ignored.
   */
  private AutoStartConfig(AutoStartConfigBuilder builder) {
  }

  @Override
  public boolean equals(Object other) {
    // With no state, any two instances are equal.
    return other instanceof AutoStartConfig;
  }

  @Override
  public int hashCode() {
    // A constant hash keeps equal objects hashing alike, as equals requires.
    return 16777619;
  }

  @Override
  public String toString() {
    return "AutoStartConfig{}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class AutoStartConfigAdapter implements Adapter<AutoStartConfig, AutoStartConfigBuilder> {
    @Override
    public AutoStartConfig read(Protocol protocol) throws IOException {
      return read(protocol, new AutoStartConfigBuilder());
    }

    @Override
    public AutoStartConfig read(Protocol protocol, AutoStartConfigBuilder builder) throws IOException {
      // Skipping consumes the struct up to its end, stop marker included, so whatever follows in
      // the stream is read from the right place.
      ProtocolUtil.skip(protocol, TType.STRUCT);
      return builder.build();
    }

    @Override
    public void write(Protocol protocol, AutoStartConfig struct) throws IOException {
      protocol.writeStructBegin("AutoStartConfig");
      // A stop marker straight after the begin gives a struct with no fields.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  public static final class AutoStartConfigBuilder implements StructBuilder<AutoStartConfig> {
    @Override
    public void reset() {
    }

    @Override
    public AutoStartConfig build() {
      return new AutoStartConfig(this);
    }
  }
}
