/*
 * Describes one event detector entry, made of an id string, an EventType and a production flag, as
 * an immutable Thrift struct read and written via the Thrifty protocol. Fields are set on
 * EnabledEventDetectorBuilder and then frozen into final fields by the private constructor. The
 * shared adapter maps field ids 1, 2 and 3 to STRING, I32 and BOOL and skips mismatched types and
 * unknown ids. It writes only non-null fields, and a field absent from the input stays null.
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

public final class EnabledEventDetector implements Struct {
  /**
   * Adapter with no state of its own, shared by every instance; write(Protocol) delegates here.
   */
  public static final Adapter<EnabledEventDetector, EnabledEventDetectorBuilder> ADAPTER =
      new EnabledEventDetectorAdapter();

  public final @Nullable String eventDetectorId;

  public final @Nullable EventType eventType;

  public final @Nullable Boolean isProd;

  private EnabledEventDetector(EnabledEventDetectorBuilder builder) {
    this.eventDetectorId = builder.eventDetectorId;
    this.eventType = builder.eventType;
    this.isProd = builder.isProd;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof EnabledEventDetector)) return false;
    EnabledEventDetector that = (EnabledEventDetector) other;
    // Field-by-field comparison that tolerates null. eventType uses EventType's equals, and isProd
    // compares Boolean values, so two separately boxed true values still match.
    return (this.eventDetectorId == that.eventDetectorId || (this.eventDetectorId != null && this.eventDetectorId.equals(that.eventDetectorId)))
      && (this.eventType == that.eventType || (this.eventType != null && this.eventType.equals(that.eventType)))
      && (this.isProd == that.isProd || (this.isProd != null && this.isProd.equals(that.isProd)));
  }

  @Override
  public int hashCode() {
    // Three-field version of the same fold: XOR each hash (0 for null) into the running value,
    // then multiply by -2128831035, in declaration order with int wraparound.
    return (((((16777619 ^ (this.eventDetectorId == null ? 0 : this.eventDetectorId.hashCode())) * -2128831035) ^ (this.eventType == null ? 0 : this.eventType.hashCode())) * -2128831035) ^ (this.isProd == null ? 0 : this.isProd.hashCode())) * -2128831035;
  }

  @Override
  public String toString() {
    return "EnabledEventDetector{"
      + "event_detector_id="
      + this.eventDetectorId
      + ", event_type="
      + this.eventType
      + ", is_prod="
      + this.isProd
      + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class EnabledEventDetectorAdapter implements Adapter<EnabledEventDetector, EnabledEventDetectorBuilder> {
    @Override
    public EnabledEventDetector read(Protocol protocol) throws IOException {
      EnabledEventDetectorBuilder builder = new EnabledEventDetectorBuilder();
      return readFields(protocol, builder);
    }

    @Override
    public EnabledEventDetector read(Protocol protocol, EnabledEventDetectorBuilder builder) throws IOException {
      // Values already on the supplied builder stay unless the input carries that field.
      return readFields(protocol, builder);
    }

    /**
     * Each known id is accepted only with its expected type. For example, a field 3 sent as I32
     * rather than BOOL is skipped, and isProd stays as the builder had it.
     */
    private static EnabledEventDetector readFields(Protocol protocol, EnabledEventDetectorBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
          if (field.typeId == TType.STRING) {
            builder.eventDetectorId = protocol.readString();
          } else {
            ProtocolUtil.skip(protocol, field.typeId);
          }
          break;
          case 2:
          if (field.typeId == TType.I32) {
            // The enum travels on the wire as its int value and is mapped back through
            // EventType.fromValue; write sends eventType.value, so both directions use the same
            // number.
            builder.eventType = EventType.fromValue(protocol.readI32());
          } else {
            ProtocolUtil.skip(protocol, field.typeId);
          }
          break;
          case 3:
          if (field.typeId == TType.BOOL) {
            builder.isProd = protocol.readBool();
          } else {
            ProtocolUtil.skip(protocol, field.typeId);
          }
          break;
          default:
          ProtocolUtil.skip(protocol, field.typeId);
          break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.buildConfig();
    }

    @Override
    public void write(Protocol protocol, EnabledEventDetector struct) throws IOException {
      protocol.writeStructBegin("EnabledEventDetector");
      if (struct.eventDetectorId != null) {
        protocol.writeFieldBegin("event_detector_id", 1, TType.STRING);
        protocol.writeString(struct.eventDetectorId);
        protocol.writeFieldEnd();
      }
      if (struct.eventType != null) {
        protocol.writeFieldBegin("event_type", 2, TType.I32);
        protocol.writeI32(struct.eventType.value);
        protocol.writeFieldEnd();
      }
      // isProd is boxed; only a non-null value is written, and writeBool receives it unboxed.
      if (struct.isProd != null) {
        protocol.writeFieldBegin("is_prod", 3, TType.BOOL);
        protocol.writeBool(struct.isProd);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  /**
   * Unlike the other builders here, its fields are public, so code outside the package can assign
   * them directly before calling build.
   */
  public static final class EnabledEventDetectorBuilder implements StructBuilder<EnabledEventDetector> {
    public @Nullable String eventDetectorId;

    public @Nullable EventType eventType;

    public @Nullable Boolean isProd;

    public EnabledEventDetectorBuilder() {
      // No defaults: every field starts null, and reset returns to the same state.
      this.eventDetectorId = null;
      this.eventType = null;
      this.isProd = null;
    }

    @Override
    public void reset() {
      this.eventDetectorId = null;
      this.eventType = null;
      this.isProd = null;
    }

    @Override
    public EnabledEventDetector build() {
      // Same result as buildConfig.
      return buildConfig();
    }

    public EnabledEventDetector buildConfig() {
      return new EnabledEventDetector(this);
    }
  }
}
