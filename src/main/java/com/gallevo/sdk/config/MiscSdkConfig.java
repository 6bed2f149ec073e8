/*
 * Carries miscellaneous SDK switches as an immutable Thrift struct with eight nullable fields:
 * seven flags or a log level, each with a builder default, plus an optional list of DataType2
 * entries. Reading starts from a builder preloaded with those defaults, overwrites whichever
 * fields the stream carries, then builds. Writing emits each non-null field in id order and then a
 * stop marker. Because the defaults are non-null, a struct read from an empty stream writes back
 * every field except the list.
 */
package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MiscSdkConfig implements Struct {
  public static final Adapter<MiscSdkConfig, MiscSdkConfigBuilder> ADAPTER = new MiscSdkConfigAdapter();

  /**
   * Through a fresh builder this is either TRUE or the value read from the stream; it is null only
   * when the builder field was set to null, and the same holds for the other Boolean fields.
   */
  @Nullable
  public final Boolean stopSignificantLocationUpdatesOnTeardown;

  @Nullable
  public final LogCategory clientLogLevel;

  /**
   * The only field without a builder default, so it stays null, and is left out of the written
   * struct, unless the stream or a caller supplies a list.
   */
  @Nullable
  public final List<DataType2> additionalDataTypesToGenerate;

  @Nullable
  public final Boolean collectMotionDataOnIpad;

  @Nullable
  public final Boolean enableWakeLockOnAndroid;

  @Nullable
  public final Boolean computePgrDistance;

  @Nullable
  public final Boolean enableHighFreqGpsAndroid;

  @Nullable
  public final Boolean computeMountFraction;

  /**
   * The list is wrapped in an unmodifiable view, not copied; the Boolean and LogCategory values
   * are stored as given.
   */
  private MiscSdkConfig(MiscSdkConfigBuilder builder) {
    this.stopSignificantLocationUpdatesOnTeardown = builder.stopSignificantLocationUpdatesOnTeardown;
    this.clientLogLevel = builder.clientLogLevel;
    this.additionalDataTypesToGenerate = builder.additionalDataTypesToGenerate == null ? null : Collections.unmodifiableList(builder.additionalDataTypesToGenerate);
    this.collectMotionDataOnIpad = builder.collectMotionDataOnIpad;
    this.enableWakeLockOnAndroid = builder.enableWakeLockOnAndroid;
    this.computePgrDistance = builder.computePgrDistance;
    this.enableHighFreqGpsAndroid = builder.enableHighFreqGpsAndroid;
    this.computeMountFraction = builder.computeMountFraction;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof MiscSdkConfig)) return false;
    MiscSdkConfig that = (MiscSdkConfig) other;
    // Booleans produced by autoboxing are the shared Boolean.TRUE and Boolean.FALSE instances, so
    // the reference check usually settles those fields; the equals fallback covers any separately
    // boxed values.
    return (this.stopSignificantLocationUpdatesOnTeardown == that.stopSignificantLocationUpdatesOnTeardown || (this.stopSignificantLocationUpdatesOnTeardown != null && this.stopSignificantLocationUpdatesOnTeardown.equals(that.stopSignificantLocationUpdatesOnTeardown)))
        && (this.clientLogLevel == that.clientLogLevel || (this.clientLogLevel != null && this.clientLogLevel.equals(that.clientLogLevel)))
        && (this.additionalDataTypesToGenerate == that.additionalDataTypesToGenerate || (this.additionalDataTypesToGenerate != null && this.additionalDataTypesToGenerate.equals(that.additionalDataTypesToGenerate)))
        && (this.collectMotionDataOnIpad == that.collectMotionDataOnIpad || (this.collectMotionDataOnIpad != null && this.collectMotionDataOnIpad.equals(that.collectMotionDataOnIpad)))
        && (this.enableWakeLockOnAndroid == that.enableWakeLockOnAndroid || (this.enableWakeLockOnAndroid != null && this.enableWakeLockOnAndroid.equals(that.enableWakeLockOnAndroid)))
        && (this.computePgrDistance == that.computePgrDistance || (this.computePgrDistance != null && this.computePgrDistance.equals(that.computePgrDistance)))
        && (this.enableHighFreqGpsAndroid == that.enableHighFreqGpsAndroid || (this.enableHighFreqGpsAndroid != null && this.enableHighFreqGpsAndroid.equals(that.enableHighFreqGpsAndroid)))
        && (this.computeMountFraction == that.computeMountFraction || (this.computeMountFraction != null && this.computeMountFraction.equals(that.computeMountFraction)));
  }

  @Override
  public int hashCode() {
    // FNV-style: start from the FNV prime, xor each field's hash, multiply by the offset basis
    int hashCode = 16777619;
    // Boolean.hashCode gives 1231 for true and 1237 for false, so with the default TRUE the first
    // xor turns 16777619 into 16778588 before the multiply. A null field adds nothing to the xor.
    hashCode = (hashCode ^ (this.stopSignificantLocationUpdatesOnTeardown == null ? 0 : this.stopSignificantLocationUpdatesOnTeardown.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.clientLogLevel == null ? 0 : this.clientLogLevel.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.additionalDataTypesToGenerate == null ? 0 : this.additionalDataTypesToGenerate.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.collectMotionDataOnIpad == null ? 0 : this.collectMotionDataOnIpad.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.enableWakeLockOnAndroid == null ? 0 : this.enableWakeLockOnAndroid.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.computePgrDistance == null ? 0 : this.computePgrDistance.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.enableHighFreqGpsAndroid == null ? 0 : this.enableHighFreqGpsAndroid.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.computeMountFraction == null ? 0 : this.computeMountFraction.hashCode())) * -2128831035;
    return hashCode;
  }

  @Override
  public String toString() {
    // Labels are the names passed to writeFieldBegin, not the Java field names.
    return "MiscSdkConfig{"
        + "stop_significant_location_updates_on_teardown=" + stopSignificantLocationUpdatesOnTeardown + ", "
        + "client_log_level=" + clientLogLevel + ", "
        + "additional_data_types_to_generate=" + additionalDataTypesToGenerate + ", "
        + "collect_motion_data_on_ipad=" + collectMotionDataOnIpad + ", "
        + "enable_wake_lock_on_android=" + enableWakeLockOnAndroid + ", "
        + "compute_pgr_distance=" + computePgrDistance + ", "
        + "enable_high_freq_gps_android=" + enableHighFreqGpsAndroid + ", "
        + "compute_mount_fraction=" + computeMountFraction
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  static final class MiscSdkConfigAdapter implements Adapter<MiscSdkConfig, MiscSdkConfigBuilder> {
    private MiscSdkConfigAdapter() {
    }

    @Override
    public MiscSdkConfig read(Protocol protocol) throws IOException {
      // A fresh builder already holds the defaults, so fields missing from the stream come out as
      // TRUE, Info or FALSE as the builder constructor sets them, and the list stays null.
      MiscSdkConfigBuilder builder = new MiscSdkConfigBuilder();
      return readFields(protocol, builder);
    }

    @Override
    public MiscSdkConfig read(Protocol protocol, MiscSdkConfigBuilder builder) throws IOException {
      // Reuses the caller's builder: absent fields keep its current values, and reset() is what
      // restores the defaults before a read.
      return readFields(protocol, builder);
    }

    private static MiscSdkConfig readFields(Protocol protocol, MiscSdkConfigBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Each case checks the type before reading, and a mismatch is skipped while the builder
        // keeps its prior value. For example, a field 1 sent as I32 leaves
        // stopSignificantLocationUpdatesOnTeardown at its default TRUE.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.BOOL) {
              builder.stopSignificantLocationUpdatesOnTeardown = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 2:
            if (field.typeId == TType.I32) {
              // The number is mapped through LogCategory.fromValue, and its result replaces the
              // Info default outright.
              builder.clientLogLevel = LogCategory.fromValue(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.LIST) {
              final ListMetadata metadata = protocol.readListBegin();
              // Pre-sized from the header count. Each element is decoded in turn by the DataType2
              // adapter, so the list keeps stream order and may hold duplicates.
              final List<DataType2> dataTypes = new ArrayList<DataType2>(metadata.size);
              for (int i = 0; i < metadata.size; ++i) {
                DataType2 dataType = DataType2.ADAPTER.read(protocol);
                dataTypes.add(dataType);
              }
              protocol.readListEnd();
              // A second field 3 in one stream replaces the earlier list rather than appending to
              // it.
              builder.additionalDataTypesToGenerate = dataTypes;
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.BOOL) {
              builder.collectMotionDataOnIpad = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 5:
            if (field.typeId == TType.BOOL) {
              builder.enableWakeLockOnAndroid = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 6:
            if (field.typeId == TType.BOOL) {
              builder.computePgrDistance = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 7:
            if (field.typeId == TType.BOOL) {
              builder.enableHighFreqGpsAndroid = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 8:
            if (field.typeId == TType.BOOL) {
              builder.computeMountFraction = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            // Ids outside 1 to 8 are skipped whole, so a stream with extra fields still decodes
            // the known ones.
            ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.buildConfig();
    }

    @Override
    public void write(Protocol protocol,
        MiscSdkConfig struct)
        throws IOException {
      protocol.writeStructBegin("MiscSdkConfig");
      // Unboxing a null Boolean for writeBool would throw NullPointerException, so the null check
      // must come first; it also drops unset fields from the output.
      if (struct.stopSignificantLocationUpdatesOnTeardown != null) {
        protocol.writeFieldBegin("stop_significant_location_updates_on_teardown", 1, TType.BOOL);
        protocol.writeBool(struct.stopSignificantLocationUpdatesOnTeardown);
        protocol.writeFieldEnd();
      }
      if (struct.clientLogLevel != null) {
        protocol.writeFieldBegin("client_log_level", 2, TType.I32);
        // Writes the enum's numeric value, the same number readFields passes back through
        // fromValue.
        protocol.writeI32(struct.clientLogLevel.value);
        protocol.writeFieldEnd();
      }
      if (struct.additionalDataTypesToGenerate != null) {
        protocol.writeFieldBegin("additional_data_types_to_generate", 3, TType.LIST);
        // The header declares STRUCT elements and the current size, and the reader runs its loop
        // for exactly that count.
        protocol.writeListBegin(TType.STRUCT, struct.additionalDataTypesToGenerate.size());
        for (DataType2 dataType : struct.additionalDataTypesToGenerate) {
          DataType2.ADAPTER.write(protocol, dataType);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.collectMotionDataOnIpad != null) {
        protocol.writeFieldBegin("collect_motion_data_on_ipad", 4, TType.BOOL);
        protocol.writeBool(struct.collectMotionDataOnIpad);
        protocol.writeFieldEnd();
      }
      if (struct.enableWakeLockOnAndroid != null) {
        protocol.writeFieldBegin("enable_wake_lock_on_android", 5, TType.BOOL);
        protocol.writeBool(struct.enableWakeLockOnAndroid);
        protocol.writeFieldEnd();
      }
      if (struct.computePgrDistance != null) {
        protocol.writeFieldBegin("compute_pgr_distance", 6, TType.BOOL);
        protocol.writeBool(struct.computePgrDistance);
        protocol.writeFieldEnd();
      }
      if (struct.enableHighFreqGpsAndroid != null) {
        protocol.writeFieldBegin("enable_high_freq_gps_android", 7, TType.BOOL);
        protocol.writeBool(struct.enableHighFreqGpsAndroid);
        protocol.writeFieldEnd();
      }
      if (struct.computeMountFraction != null) {
        protocol.writeFieldBegin("compute_mount_fraction", 8, TType.BOOL);
        protocol.writeBool(struct.computeMountFraction);
        protocol.writeFieldEnd();
      }
      // Ends the field sequence; readFields loops until it meets this STOP.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  /**
   * Package-private fields let the adapter fill them directly, and the built struct keeps a
   * reference to the list assigned here.
   */
  public static final class MiscSdkConfigBuilder implements StructBuilder<MiscSdkConfig> {
    @Nullable
    Boolean stopSignificantLocationUpdatesOnTeardown;

    @Nullable
    LogCategory clientLogLevel;

    @Nullable
    List<DataType2> additionalDataTypesToGenerate;

    @Nullable
    Boolean collectMotionDataOnIpad;

    @Nullable
    Boolean enableWakeLockOnAndroid;

    @Nullable
    Boolean computePgrDistance;

    @Nullable
    Boolean enableHighFreqGpsAndroid;

    @Nullable
    Boolean computeMountFraction;

    /**
     * Sets a default for every field except the list: two TRUE flags, the Info level and four
     * FALSE flags.
     */
    public MiscSdkConfigBuilder() {
      this.stopSignificantLocationUpdatesOnTeardown = Boolean.TRUE;
      this.clientLogLevel = LogCategory.Info;
      this.collectMotionDataOnIpad = Boolean.TRUE;
      this.enableWakeLockOnAndroid = Boolean.FALSE;
      this.computePgrDistance = Boolean.FALSE;
      this.enableHighFreqGpsAndroid = Boolean.FALSE;
      this.computeMountFraction = Boolean.FALSE;
    }

    @Override
    public void reset() {
      // Restores exactly the constructor's defaults and drops the list, so a reset builder builds
      // the same struct as a new one.
      this.stopSignificantLocationUpdatesOnTeardown = Boolean.TRUE;
      this.clientLogLevel = LogCategory.Info;
      this.additionalDataTypesToGenerate = null;
      this.collectMotionDataOnIpad = Boolean.TRUE;
      this.enableWakeLockOnAndroid = Boolean.FALSE;
      this.computePgrDistance = Boolean.FALSE;
      this.enableHighFreqGpsAndroid = Boolean.FALSE;
      this.computeMountFraction = Boolean.FALSE;
    }

    public MiscSdkConfig buildConfig() {
      return new MiscSdkConfig(this);
    }

    @Override
    public MiscSdkConfig build() {
      return buildConfig();
    }
  }
}
