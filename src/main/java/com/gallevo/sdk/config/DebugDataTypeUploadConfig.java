/*
 * Wraps an optional debug data-type name as a one-field Thrift struct and moves it to and from the
 * Thrifty protocol. The builder collects the value, and the private constructor copies it into a
 * final field. The shared adapter reads field id 1 as a string, skips anything else, and writes
 * the field only when it is non-null.
 */
package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;

import java.io.IOException;

/**
 * Config for uploading a data type for debugging.
 */
public final class DebugDataTypeUploadConfig implements Struct {
  public static final Adapter<DebugDataTypeUploadConfig, DebugDataTypeUploadConfigBuilder> ADAPTER =
      new DebugDataTypeUploadConfigAdapter();

  /**
   * Data type which client SDKs should debug.
   */
  public final @Nullable String debugDataType;

  /**
   * Copies the builder's string as is; null stays null, and there is no default value.
   */
  private DebugDataTypeUploadConfig(DebugDataTypeUploadConfigBuilder builder) {
    this.debugDataType = builder.debugDataType;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DebugDataTypeUploadConfig)) return false;
    DebugDataTypeUploadConfig that = (DebugDataTypeUploadConfig) other;
    // Equal when both strings are null or they match character for character.
    return (this.debugDataType == that.debugDataType || (this.debugDataType != null && this.debugDataType.equals(that.debugDataType)));
  }

  @Override
  public int hashCode() {
    // Single-field form of the same fold: 16777619 XOR the string's hash (0 when null), times
    // -2128831035 with int wraparound.
    return (16777619 ^ (this.debugDataType == null ? 0 : this.debugDataType.hashCode())) * -2128831035;
  }

  @Override
  public String toString() {
    return "DebugDataTypeUploadConfig{"
      + "debug_data_type="
      + this.debugDataType
      + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class DebugDataTypeUploadConfigAdapter implements Adapter<DebugDataTypeUploadConfig, DebugDataTypeUploadConfigBuilder> {
    @Override
    public DebugDataTypeUploadConfig read(Protocol protocol) throws IOException {
      DebugDataTypeUploadConfigBuilder builder = new DebugDataTypeUploadConfigBuilder();
      return readFields(protocol, builder);
    }

    @Override
    public DebugDataTypeUploadConfig read(Protocol protocol, DebugDataTypeUploadConfigBuilder builder) throws IOException {
      // Reuses the caller's builder, so a value already set there survives when the input has no
      // id 1.
      return readFields(protocol, builder);
    }

    /**
     * Loops over field headers until STOP. Id 1 with a type other than STRING, and any other id,
     * are skipped so later fields still line up. A repeated id 1 overwrites the earlier string.
     */
    private static DebugDataTypeUploadConfig readFields(Protocol protocol, DebugDataTypeUploadConfigBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
          if (field.typeId == TType.STRING) {
            builder.debugDataType = protocol.readString();
          } else {
            com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
          }
          break;
          default:
          com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
          break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.buildConfig();
    }

    @Override
    public void write(Protocol protocol, DebugDataTypeUploadConfig struct) throws IOException {
      protocol.writeStructBegin("DebugDataTypeUploadConfig");
      // When the value is null only the STOP marker is written, and reading that back leaves
      // debugDataType null.
      if (struct.debugDataType != null) {
        protocol.writeFieldBegin("debug_data_type", 1, TType.STRING);
        protocol.writeString(struct.debugDataType);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  public static final class DebugDataTypeUploadConfigBuilder implements StructBuilder<DebugDataTypeUploadConfig> {
    @Nullable String debugDataType;

    public DebugDataTypeUploadConfigBuilder() {
      this.debugDataType = null;
    }

    @Override
    public void reset() {
      // Matches the constructor's state, so a reset builder builds an instance equal to one from a
      // new builder.
      this.debugDataType = null;
    }

    @Override
    public DebugDataTypeUploadConfig build() {
      // Same result as buildConfig.
      return buildConfig();
    }

    public DebugDataTypeUploadConfig buildConfig() {
      return new DebugDataTypeUploadConfig(this);
    }
  }
}
