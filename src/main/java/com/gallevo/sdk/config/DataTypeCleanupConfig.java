/*
 * Carries an optional data type with two optional 16-bit retention limits as an immutable struct,
 * and converts it to and from the Thrift wire format through its adapter. The builder has no
 * required fields, so buildConfig never throws, and an incoming struct with no fields gives a
 * config whose fields are all null. Field names on the wire and in toString are snake_case, while
 * the Java fields are camelCase.
 */
package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

public final class DataTypeCleanupConfig implements Struct {
  public static final Adapter<DataTypeCleanupConfig, DataTypeCleanupConfigBuilder> ADAPTER = new DataTypeCleanupConfigAdapter();

  @Nullable
  public final DataType dataType;

  @Nullable
  public final Short maxNonTripRetentionDays;

  @Nullable
  public final Short maxTripDataRetentionHours;

  private DataTypeCleanupConfig(DataTypeCleanupConfigBuilder builder) {
    this.dataType = builder.dataType;
    this.maxNonTripRetentionDays = builder.maxNonTripRetentionDays;
    this.maxTripDataRetentionHours = builder.maxTripDataRetentionHours;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DataTypeCleanupConfig)) return false;
    DataTypeCleanupConfig that = (DataTypeCleanupConfig) other;
    // Every field is optional, so each comparison is null-safe: null equals only null, and a set
    // value never equals null.
    return (this.dataType == that.dataType || (this.dataType != null && this.dataType.equals(that.dataType)))
        && (this.maxNonTripRetentionDays == that.maxNonTripRetentionDays || (this.maxNonTripRetentionDays != null && this.maxNonTripRetentionDays.equals(that.maxNonTripRetentionDays)))
        && (this.maxTripDataRetentionHours == that.maxTripDataRetentionHours || (this.maxTripDataRetentionHours != null && this.maxTripDataRetentionHours.equals(that.maxTripDataRetentionHours)));
  }

  @Override
  public int hashCode() {
    // Uses the same XOR-then-multiply fold as the other structs, with 0 for any null field, so
    // every all-null config yields the same fixed hash.
    int hashCode = 16777619;
    hashCode = (hashCode ^ (this.dataType == null ? 0 : this.dataType.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.maxNonTripRetentionDays == null ? 0 : this.maxNonTripRetentionDays.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.maxTripDataRetentionHours == null ? 0 : this.maxTripDataRetentionHours.hashCode())) * -2128831035;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DataTypeCleanupConfig{"
        + "data_type=" + dataType + ", "
        + "max_non_trip_retention_days=" + maxNonTripRetentionDays + ", "
        + "max_trip_data_retention_hours=" + maxTripDataRetentionHours
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Fields are package-private and assigned directly by the adapter. There are no setters or
   * defaults, so a fresh builder builds an all-null config.
   */
  public static final class DataTypeCleanupConfigBuilder implements StructBuilder<DataTypeCleanupConfig> {
    @Nullable
    DataType dataType;

    @Nullable
    Short maxNonTripRetentionDays;

    @Nullable
    Short maxTripDataRetentionHours;

    @Override
    public DataTypeCleanupConfig build() {
      // Delegates to buildConfig, which performs no validation.
      return buildConfig();
    }

    public DataTypeCleanupConfig buildConfig() {
      return new DataTypeCleanupConfig(this);
    }

    @Override
    public void reset() {
      this.dataType = null;
      this.maxNonTripRetentionDays = null;
      this.maxTripDataRetentionHours = null;
    }
  }

  static final class DataTypeCleanupConfigAdapter implements Adapter<DataTypeCleanupConfig, DataTypeCleanupConfigBuilder> {
    private DataTypeCleanupConfigAdapter() {
    }

    @Override
    public DataTypeCleanupConfig read(Protocol protocol, DataTypeCleanupConfigBuilder builder) throws IOException {
      // Uses the caller's builder as it is, so values left from an earlier read stay unless the
      // stream overwrites them or reset was called first.
      return readFields(protocol, builder);
    }

    @Override
    public DataTypeCleanupConfig read(Protocol protocol) throws IOException {
      DataTypeCleanupConfigBuilder builder = new DataTypeCleanupConfigBuilder();
      return readFields(protocol, builder);
    }

    @Override
    public void write(Protocol protocol, DataTypeCleanupConfig struct) throws IOException {
      protocol.writeStructBegin("DataTypeCleanupConfig");
      // Each field is written only when non-null, so an all-null config serialises to just the
      // struct begin, the stop marker and the struct end.
      if (struct.dataType != null) {
        protocol.writeFieldBegin("data_type", 1, TType.I32);
        protocol.writeI32(struct.dataType.value);
        protocol.writeFieldEnd();
      }
      if (struct.maxNonTripRetentionDays != null) {
        protocol.writeFieldBegin("max_non_trip_retention_days", 2, TType.I16);
        // The value is a Short, so it is limited to -32768 through 32767, and the reader takes it
        // back unchanged with readI16.
        protocol.writeI16(struct.maxNonTripRetentionDays);
        protocol.writeFieldEnd();
      }
      if (struct.maxTripDataRetentionHours != null) {
        protocol.writeFieldBegin("max_trip_data_retention_hours", 3, TType.I16);
        protocol.writeI16(struct.maxTripDataRetentionHours);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    /**
     * Reads field headers until STOP, storing ids 1 to 3 when their type matches and skipping
     * everything else, including mismatched types and unknown ids. A repeated id keeps the last
     * value read. Nothing is required, so the result is built even when no field matched.
     */
    private DataTypeCleanupConfig readFields(Protocol protocol, DataTypeCleanupConfigBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
          {
            if (field.typeId == TType.I32) {
              builder.dataType = DataType.fromValue(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 2:
          {
            if (field.typeId == TType.I16) {
              builder.maxNonTripRetentionDays = protocol.readI16();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 3:
          {
            if (field.typeId == TType.I16) {
              builder.maxTripDataRetentionHours = protocol.readI16();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          default:
          {
            ProtocolUtil.skip(protocol, field.typeId);
            break;
          }
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.buildConfig();
    }
  }
}
