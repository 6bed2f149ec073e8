/*
 * Carries an optional data type and three upload flags as an immutable struct, with an adapter
 * that converts it to and from the Thrift wire format. The builder starts each flag at false
 * rather than null, so a config read from a stream that omits a flag reports false for it, while
 * an omitted data type stays null. Field ids do not follow declaration order: dataType uses id 4
 * and the flags use ids 1 to 3.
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

public final class DataTypeUploadConfig implements Struct {
  public static final Adapter<DataTypeUploadConfig, DataTypeUploadConfigBuilder> ADAPTER = new DataTypeUploadConfigAdapter();

  @Nullable
  public final DataType dataType;

  @Nullable
  public final Boolean onlyOnWifi;

  @Nullable
  public final Boolean onlyWhenCharging;

  @Nullable
  public final Boolean onlyOnDebugUpload;

  private DataTypeUploadConfig(DataTypeUploadConfigBuilder builder) {
    this.dataType = builder.dataType;
    this.onlyOnWifi = builder.onlyOnWifi;
    this.onlyWhenCharging = builder.onlyWhenCharging;
    this.onlyOnDebugUpload = builder.onlyOnDebugUpload;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DataTypeUploadConfig)) return false;
    DataTypeUploadConfig that = (DataTypeUploadConfig) other;
    // Compares each field null-safely. A flag holding null and one holding false are unequal, and
    // they also serialise differently, since only the false one is written.
    return (this.dataType == that.dataType || (this.dataType != null && this.dataType.equals(that.dataType)))
        && (this.onlyOnWifi == that.onlyOnWifi || (this.onlyOnWifi != null && this.onlyOnWifi.equals(that.onlyOnWifi)))
        && (this.onlyWhenCharging == that.onlyWhenCharging || (this.onlyWhenCharging != null && this.onlyWhenCharging.equals(that.onlyWhenCharging)))
        && (this.onlyOnDebugUpload == that.onlyOnDebugUpload || (this.onlyOnDebugUpload != null && this.onlyOnDebugUpload.equals(that.onlyOnDebugUpload)));
  }

  @Override
  public int hashCode() {
    // Folds the four fields by XOR and multiply, as in the other structs. Boolean.hashCode differs
    // for true and false, and each later XOR and odd multiplier maps different inputs to different
    // outputs, so flipping one flag always changes the hash.
    int hashCode = 16777619;
    hashCode = (hashCode ^ (this.dataType == null ? 0 : this.dataType.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.onlyOnWifi == null ? 0 : this.onlyOnWifi.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.onlyWhenCharging == null ? 0 : this.onlyWhenCharging.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.onlyOnDebugUpload == null ? 0 : this.onlyOnDebugUpload.hashCode())) * -2128831035;
    return hashCode;
  }

  @Override
  public String toString() {
    return "DataTypeUploadConfig{"
        + "dataType=" + dataType + ", "
        + "only_on_wifi=" + onlyOnWifi + ", "
        + "only_when_charging=" + onlyWhenCharging + ", "
        + "only_on_debug_upload=" + onlyOnDebugUpload
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Flags default to false, both here and after reset, and dataType to null. The adapter replaces
   * a default only when the stream carries that field with the BOOL type.
   */
  public static final class DataTypeUploadConfigBuilder implements StructBuilder<DataTypeUploadConfig> {
    @Nullable
    DataType dataType;

    @Nullable
    Boolean onlyOnWifi = false;

    @Nullable
    Boolean onlyWhenCharging = false;

    @Nullable
    Boolean onlyOnDebugUpload = false;

    @Override
    public DataTypeUploadConfig build() {
      return buildConfig();
    }

    public DataTypeUploadConfig buildConfig() {
      return new DataTypeUploadConfig(this);
    }

    @Override
    public void reset() {
      this.dataType = null;
      // Restores the false defaults rather than null, so a reset builder matches a fresh one.
      this.onlyOnWifi = false;
      this.onlyWhenCharging = false;
      this.onlyOnDebugUpload = false;
    }
  }

  static final class DataTypeUploadConfigAdapter implements Adapter<DataTypeUploadConfig, DataTypeUploadConfigBuilder> {
    private DataTypeUploadConfigAdapter() {
    }

    @Override
    public DataTypeUploadConfig read(Protocol protocol, DataTypeUploadConfigBuilder builder) throws IOException {
      // Uses the caller's builder as it is, so earlier values and non-default flags stay unless
      // reset was called first.
      return readFields(protocol, builder);
    }

    @Override
    public DataTypeUploadConfig read(Protocol protocol) throws IOException {
      DataTypeUploadConfigBuilder builder = new DataTypeUploadConfigBuilder();
      return readFields(protocol, builder);
    }

    @Override
    public void write(Protocol protocol, DataTypeUploadConfig struct) throws IOException {
      protocol.writeStructBegin("DataTypeUploadConfig");
      // dataType is written first even though its id is 4. Readers match on id, not position, so
      // this order affects only the byte layout.
      if (struct.dataType != null) {
        protocol.writeFieldBegin("dataType", 4, TType.I32);
        protocol.writeI32(struct.dataType.value);
        protocol.writeFieldEnd();
      }
      // Because the builder defaults the flags to false, a config built from it writes all three
      // flags, false ones included, unless package code set one to null.
      if (struct.onlyOnWifi != null) {
        protocol.writeFieldBegin("only_on_wifi", 1, TType.BOOL);
        protocol.writeBool(struct.onlyOnWifi);
        protocol.writeFieldEnd();
      }
      if (struct.onlyWhenCharging != null) {
        protocol.writeFieldBegin("only_when_charging", 2, TType.BOOL);
        protocol.writeBool(struct.onlyWhenCharging);
        protocol.writeFieldEnd();
      }
      if (struct.onlyOnDebugUpload != null) {
        protocol.writeFieldBegin("only_on_debug_upload", 3, TType.BOOL);
        protocol.writeBool(struct.onlyOnDebugUpload);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    /**
     * Reads headers until STOP, skipping mismatched types and unknown ids. The order of the cases
     * does not matter because the switch matches on field id. For example, a stream holding only
     * only_on_wifi = true builds dataType null, onlyOnWifi true, and the other two flags false
     * from the builder defaults.
     */
    private DataTypeUploadConfig readFields(Protocol protocol, DataTypeUploadConfigBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 4:
          {
            if (field.typeId == TType.I32) {
              builder.dataType = DataType.fromValue(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 1:
          {
            if (field.typeId == TType.BOOL) {
              builder.onlyOnWifi = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 2:
          {
            if (field.typeId == TType.BOOL) {
              builder.onlyWhenCharging = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 3:
          {
            if (field.typeId == TType.BOOL) {
              builder.onlyOnDebugUpload = protocol.readBool();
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
      // Builds without validation, so a stream with no fields at all still yields a config, with
      // all three flags false.
      return builder.buildConfig();
    }
  }
}
