/*
 * Carries the trip detection settings as an immutable Thrift struct: three boolean switches, an
 * iOS timeout in seconds, and one start-detection mode per platform. Values flow from the wire
 * into TripDetectionSdkConfigBuilder through the nested adapter's readFields, and then into the
 * struct via create(). write() sends each non-null field back under its fixed field ID. The
 * builder seeds defaults, so fields absent from the stream come out as FALSE or Default rather
 * than null, except the timeout. The mode enums are stored as objects but travel as their int
 * codes.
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

/**
 * Configuration parameters for trip detection SDK
 */
public final class TripDetectionSdkConfig implements Struct {
  /**
   * The adapter has no fields, so this single instance is shared by all reads and writes.
   */
  public static final Adapter<TripDetectionSdkConfig, TripDetectionSdkConfigBuilder> ADAPTER = new TripDetectionSdkConfigAdapter();

  @Nullable
  public final Boolean transitClassifierEnabled;

  @Nullable
  public final Boolean cyclingClassifierEnabled;

  @Nullable
  public final Boolean driverPassengerDetectionEnabled;

  /**
   * Unlike the other fields, the builder gives this one no default, so it stays null unless set or
   * read.
   */
  @Nullable
  public final Integer inDetectionTimeoutSecsIos;

  /**
   * An unknown code read from the stream becomes null here, because fromValue has no entry for it.
   */
  @Nullable
  public final TripStartDetectionModeAndroid tripStartDetectionModeAndroid;

  @Nullable
  public final TripStartDetectionModeIos tripStartDetectionModeIos;

  private TripDetectionSdkConfig(TripDetectionSdkConfigBuilder builder) {
    this.transitClassifierEnabled = builder.transitClassifierEnabled;
    this.cyclingClassifierEnabled = builder.cyclingClassifierEnabled;
    this.driverPassengerDetectionEnabled = builder.driverPassengerDetectionEnabled;
    this.inDetectionTimeoutSecsIos = builder.inDetectionTimeoutSecsIos;
    this.tripStartDetectionModeAndroid = builder.tripStartDetectionModeAndroid;
    this.tripStartDetectionModeIos = builder.tripStartDetectionModeIos;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof TripDetectionSdkConfig)) return false;
    TripDetectionSdkConfig that = (TripDetectionSdkConfig) other;
    // Each of the six fields is compared null-safely. Equal references, including both null,
    // match; otherwise the left field's equals decides.
    return ((this.transitClassifierEnabled == that.transitClassifierEnabled) || (this.transitClassifierEnabled != null &&
            this.transitClassifierEnabled.equals(that.transitClassifierEnabled)))
            && ((this.cyclingClassifierEnabled == that.cyclingClassifierEnabled) || (this.cyclingClassifierEnabled != null &&
            this.cyclingClassifierEnabled.equals(that.cyclingClassifierEnabled)))
            && ((this.driverPassengerDetectionEnabled == that.driverPassengerDetectionEnabled) || (this.driverPassengerDetectionEnabled != null &&
            this.driverPassengerDetectionEnabled.equals(that.driverPassengerDetectionEnabled)))
            && ((this.inDetectionTimeoutSecsIos == that.inDetectionTimeoutSecsIos) || (this.inDetectionTimeoutSecsIos != null &&
            this.inDetectionTimeoutSecsIos.equals(that.inDetectionTimeoutSecsIos)))
            && ((this.tripStartDetectionModeAndroid == that.tripStartDetectionModeAndroid) || (this.tripStartDetectionModeAndroid != null &&
            this.tripStartDetectionModeAndroid.equals(that.tripStartDetectionModeAndroid)))
            && ((this.tripStartDetectionModeIos == that.tripStartDetectionModeIos) || (this.tripStartDetectionModeIos != null &&
            this.tripStartDetectionModeIos.equals(that.tripStartDetectionModeIos)));
  }

  @Override
  public int hashCode() {
     // FNV-style combination of the field hashes
     int hashCode = 16777619;
     // Fields are folded in declaration order, and reordering these pairs changes every hash but
     // not equality. The two enum fields use Enum.hashCode, which is identity-based and can differ
     // between JVM runs, so these hashes are not stable across processes.
     hashCode ^= (transitClassifierEnabled == null) ? 0 : transitClassifierEnabled.hashCode();
     hashCode *= 0x811c9dc5;
     hashCode ^= (cyclingClassifierEnabled == null) ? 0 : cyclingClassifierEnabled.hashCode();
     hashCode *= 0x811c9dc5;
     hashCode ^= (driverPassengerDetectionEnabled == null) ? 0 : driverPassengerDetectionEnabled.hashCode();
     hashCode *= 0x811c9dc5;
     hashCode ^= (inDetectionTimeoutSecsIos == null) ? 0 : inDetectionTimeoutSecsIos.hashCode();
     hashCode *= 0x811c9dc5;
     hashCode ^= (tripStartDetectionModeAndroid == null) ? 0 : tripStartDetectionModeAndroid.hashCode();
     hashCode *= 0x811c9dc5;
     hashCode ^= (tripStartDetectionModeIos == null) ? 0 : tripStartDetectionModeIos.hashCode();
     hashCode *= 0x811c9dc5;
     return hashCode;
  }

  @Override
  public String toString() {
    // Uses the wire field names, and null fields print as "null".
    return "TripDetectionSdkConfig" +
        "{transit_classifier_enabled=" + transitClassifierEnabled +
        ", cycling_classifier_enabled=" + cyclingClassifierEnabled +
        ", driver_passenger_detection_enabled=" + driverPassengerDetectionEnabled +
        ", in_detection_timeout_secs_ios=" + inDetectionTimeoutSecsIos +
        ", trip_start_detection_mode_android=" + tripStartDetectionModeAndroid +
        ", trip_start_detection_mode_ios=" + tripStartDetectionModeIos +
        "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  static final class TripDetectionSdkConfigAdapter implements Adapter<TripDetectionSdkConfig, TripDetectionSdkConfigBuilder> {
    @Override
    public void write(Protocol protocol, TripDetectionSdkConfig struct) throws IOException {
      // Fields are written in the order of IDs 1, 2, 5, 3, 4, 6, not numerically. readFields
      // matches by ID in a switch, so the order on the wire does not matter to it.
      protocol.writeStructBegin("TripDetectionSdkConfig");
      if (struct.transitClassifierEnabled != null) {
        protocol.writeFieldBegin("transit_classifier_enabled", 1, TType.BOOL);
        protocol.writeBool(struct.transitClassifierEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.cyclingClassifierEnabled != null) {
        protocol.writeFieldBegin("cycling_classifier_enabled", 2, TType.BOOL);
        protocol.writeBool(struct.cyclingClassifierEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.driverPassengerDetectionEnabled != null) {
        protocol.writeFieldBegin("driver_passenger_detection_enabled", 5, TType.BOOL);
        protocol.writeBool(struct.driverPassengerDetectionEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.inDetectionTimeoutSecsIos != null) {
        protocol.writeFieldBegin("in_detection_timeout_secs_ios", 3, TType.I32);
        protocol.writeI32(struct.inDetectionTimeoutSecsIos);
        protocol.writeFieldEnd();
      }
      if (struct.tripStartDetectionModeAndroid != null) {
        protocol.writeFieldBegin("trip_start_detection_mode_android", 4, TType.I32);
        // The enum goes on the wire as its int code under type I32, for example 3 for
        // FallbackNoPowerLocation, not its ordinal.
        protocol.writeI32(struct.tripStartDetectionModeAndroid.value);
        protocol.writeFieldEnd();
      }
      if (struct.tripStartDetectionModeIos != null) {
        protocol.writeFieldBegin("trip_start_detection_mode_ios", 6, TType.I32);
        protocol.writeI32(struct.tripStartDetectionModeIos.value);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public TripDetectionSdkConfig read(Protocol protocol) throws IOException {
      TripDetectionSdkConfigBuilder builder = new TripDetectionSdkConfigBuilder();
      return readFields(protocol, builder);
    }

    @Override
    public TripDetectionSdkConfig read(Protocol protocol, TripDetectionSdkConfigBuilder builder) throws IOException {
      return readFields(protocol, builder);
    }

    private static TripDetectionSdkConfig readFields(Protocol protocol, TripDetectionSdkConfigBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Dispatch is by field ID alone, so fields can arrive in any order. A repeated ID
        // overwrites the earlier value.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.BOOL) {
              builder.transitClassifierEnabled = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.BOOL) {
              builder.cyclingClassifierEnabled = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.BOOL) {
              builder.driverPassengerDetectionEnabled = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            // No range check is applied, so zero or negative seconds are stored as sent.
            if (field.typeId == TType.I32) {
              builder.inDetectionTimeoutSecsIos = protocol.readI32();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.I32) {
              // fromValue returns null for a code outside 1 to 3. For example, a field 4 carrying
              // 7 replaces the builder's Default with null, and a later write() then omits field 4
              // entirely.
              builder.tripStartDetectionModeAndroid = TripStartDetectionModeAndroid.fromValue(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.I32) {
              // The same null mapping applies here for any code other than 1 or 2.
              builder.tripStartDetectionModeIos = TripStartDetectionModeIos.fromValue(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Skipping unknown IDs lets the reader stay in step with the stream when it meets
            // fields it has no case for.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();

      // create() does no validation, so every field, including the enums, may come out null.
      return builder.create();
    }
  }

  public static final class TripDetectionSdkConfigBuilder implements StructBuilder<TripDetectionSdkConfig> {
    @Nullable
    Boolean transitClassifierEnabled;

    @Nullable
    Boolean cyclingClassifierEnabled;

    @Nullable
    Boolean driverPassengerDetectionEnabled;

    @Nullable
    Integer inDetectionTimeoutSecsIos;

    @Nullable
    TripStartDetectionModeAndroid tripStartDetectionModeAndroid;

    @Nullable
    TripStartDetectionModeIos tripStartDetectionModeIos;

    /**
     * Three flags start as FALSE and both modes as Default, so a stream lacking these fields still
     * yields those values. The timeout is left at Java's null.
     */
    public TripDetectionSdkConfigBuilder() {
      this.transitClassifierEnabled = Boolean.FALSE;
      this.cyclingClassifierEnabled = Boolean.FALSE;
      this.driverPassengerDetectionEnabled = Boolean.FALSE;
      this.tripStartDetectionModeAndroid = TripStartDetectionModeAndroid.Default;
      this.tripStartDetectionModeIos = TripStartDetectionModeIos.Default;
    }

    @Override
    public void reset() {
      this.transitClassifierEnabled = Boolean.FALSE;
      this.cyclingClassifierEnabled = Boolean.FALSE;
      this.driverPassengerDetectionEnabled = Boolean.FALSE;
      // Set explicitly so that reset() returns the builder to exactly the state a new builder has,
      // even after a read set the timeout.
      this.inDetectionTimeoutSecsIos = null;
      this.tripStartDetectionModeAndroid = TripStartDetectionModeAndroid.Default;
      this.tripStartDetectionModeIos = TripStartDetectionModeIos.Default;
    }
    @Override
    public TripDetectionSdkConfig build() {
      // build() and create() are interchangeable.
      return create();
    }

    public TripDetectionSdkConfig create() {
      return new TripDetectionSdkConfig(this);
    }
  }
}
