/*
 * An empty Thrift struct: reads discard its content, writes emit no fields, and every instance
 * equals every other.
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
 * Thrift struct of an entry of the misc settings' additional_data_types_to_generate.
 * The SDK reads none of its fields: a read skips the whole struct, and it is written empty.
 */
public final class DataType2 implements Struct {
  /**
   * A single stateless adapter serves all reads and writes, including the instance write() below.
   */
  public static final Adapter<DataType2, DataType2Builder> ADAPTER = new DataType2Adapter();

  /**
   * The builder carries nothing, so it is ignored.
   */
  private DataType2(DataType2Builder builder) {
  }

  @Override
  public boolean equals(Object other) {
    // With no fields, any two instances compare equal.
    return other instanceof DataType2;
  }

  @Override
  public int hashCode() {
    // A constant hash matches that equality.
    return 16777619;
  }

  @Override
  public String toString() {
    return "DataType2{}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class DataType2Adapter implements Adapter<DataType2, DataType2Builder> {
    @Override
    public DataType2 read(Protocol protocol) throws IOException {
      // Each plain read gets a new builder.
      return read(protocol, new DataType2Builder());
    }

    @Override
    public DataType2 read(Protocol protocol, DataType2Builder builder) throws IOException {
      // Consumes the whole struct, nested fields included, leaving the protocol just past it for
      // the next field.
      ProtocolUtil.skip(protocol, TType.STRUCT);
      return builder.build();
    }

    @Override
    public void write(Protocol protocol, DataType2 struct) throws IOException {
      protocol.writeStructBegin("DataType2");
      // Closes the struct right away, so it is written with no fields.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  public static final class DataType2Builder implements StructBuilder<DataType2> {
    @Override
    public void reset() {
    }

    @Override
    public DataType2 build() {
      return new DataType2(this);
    }
  }
}
