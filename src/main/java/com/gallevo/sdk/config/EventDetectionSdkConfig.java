/*
 * Holds the event-detection settings as an immutable Thrift struct and converts it to and from a
 * Thrift Protocol through the nested adapter. Reading starts from a builder, fills it as field ids
 * arrive, then builds; writing walks the five fields in id order and emits only the non-null ones,
 * followed by a stop marker. The builder's defaults decide what an absent field becomes: the event
 * map defaults to empty and every other field to null. write(Protocol) simply delegates to the
 * static ADAPTER.
 */
package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventDetectionSdkConfig implements Struct {
  public static final Adapter<EventDetectionSdkConfig, EventDetectionSdkConfigBuilder> ADAPTER = new EventDetectionSdkConfigAdapter();

  @Nullable
  public final Map<EventType, String> enabledEvents;

  @Nullable
  public final List<EventTypeConfig> enabledEventTypes;

  @Nullable
  public final AccidentConfig accidentConfig;

  @Nullable
  public final SpeedingConfig speedingConfig;

  @Nullable
  public final V3Config v3Config;

  /**
   * Collections are wrapped in unmodifiable views, not copied, so callers cannot change the struct
   * through its fields, but the builder's own map and list remain the backing store; nested
   * structs are stored by reference.
   */
  private EventDetectionSdkConfig(EventDetectionSdkConfigBuilder builder) {
    this.enabledEvents = builder.enabledEvents == null ? null : Collections.unmodifiableMap(builder.enabledEvents);
    this.enabledEventTypes = builder.enabledEventTypes == null ? null : Collections.unmodifiableList(builder.enabledEventTypes);
    this.accidentConfig = builder.accidentConfig;
    this.speedingConfig = builder.speedingConfig;
    this.v3Config = builder.v3Config;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof EventDetectionSdkConfig)) return false;
    EventDetectionSdkConfig that = (EventDetectionSdkConfig) other;
    // Each field matches when both references are equal, which covers both being null, or when
    // this side is non-null and equals the other. A null here against a non-null value there
    // fails. Map and list equality follow the collection contracts, so entry order in
    // enabledEvents does not matter.
    return (this.enabledEvents == that.enabledEvents || (this.enabledEvents != null && this.enabledEvents.equals(that.enabledEvents)))
        && (this.enabledEventTypes == that.enabledEventTypes || (this.enabledEventTypes != null && this.enabledEventTypes.equals(that.enabledEventTypes)))
        && (this.accidentConfig == that.accidentConfig || (this.accidentConfig != null && this.accidentConfig.equals(that.accidentConfig)))
        && (this.speedingConfig == that.speedingConfig || (this.speedingConfig != null && this.speedingConfig.equals(that.speedingConfig)))
        && (this.v3Config == that.v3Config || (this.v3Config != null && this.v3Config.equals(that.v3Config)));
  }

  @Override
  public int hashCode() {
    // FNV-style: start from the FNV prime, xor each field's hash, multiply by the offset basis
    int hashCode = 16777619;
    // A null field contributes 0, so the xor leaves the running value unchanged and only the
    // multiply applies. Because every step multiplies after the xor, swapping values between two
    // fields generally changes the hash.
    hashCode = (hashCode ^ (this.enabledEvents == null ? 0 : this.enabledEvents.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.enabledEventTypes == null ? 0 : this.enabledEventTypes.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.accidentConfig == null ? 0 : this.accidentConfig.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.speedingConfig == null ? 0 : this.speedingConfig.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.v3Config == null ? 0 : this.v3Config.hashCode())) * -2128831035;
    return hashCode;
  }

  @Override
  public String toString() {
    // Labels are the snake_case names passed to writeFieldBegin, not the Java field names.
    return "EventDetectionSdkConfig{"
        + "enabled_events=" + enabledEvents + ", "
        + "enabled_event_types=" + enabledEventTypes + ", "
        + "accident_config=" + accidentConfig + ", "
        + "speeding_config=" + speedingConfig + ", "
        + "v3_config=" + v3Config
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  static final class EventDetectionSdkConfigAdapter implements Adapter<EventDetectionSdkConfig, EventDetectionSdkConfigBuilder> {
    private EventDetectionSdkConfigAdapter() {
    }

    @Override
    public EventDetectionSdkConfig read(Protocol protocol) throws IOException {
      // A fresh builder starts with an empty enabledEvents map, so a stream without field 1 yields
      // an empty map rather than null.
      EventDetectionSdkConfigBuilder builder = new EventDetectionSdkConfigBuilder();
      return readFields(protocol, builder);
    }

    @Override
    public EventDetectionSdkConfig read(Protocol protocol, EventDetectionSdkConfigBuilder builder) throws IOException {
      // Uses the caller's builder as is: any field the stream does not carry keeps whatever value
      // the builder already holds, so a builder reused without reset() carries values over.
      return readFields(protocol, builder);
    }

    private static EventDetectionSdkConfig readFields(Protocol protocol, EventDetectionSdkConfigBuilder builder) throws IOException {
      // Fields may arrive in any order and each is matched by id. The loop ends only at the STOP
      // marker, which the write path emits after the last field.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // A known id with an unexpected type is skipped rather than rejected, leaving the
        // builder's value for that field untouched. Unknown ids are skipped as well, so a stream
        // carrying extra fields still decodes the known ones.
        switch (field.fieldId) {
          case 1:
          if (field.typeId == TType.MAP) {
            final MapMetadata metadata = protocol.readMapBegin();
            // Pre-sized from the header count. With unknown keys dropped the result can hold fewer
            // entries than that count, and a repeated key keeps the last value read.
            final Map<EventType, String> tmpEvents = new HashMap<>(metadata.size);
            for (int i = 0; i < metadata.size; ++i) {
              // Keys travel as I32 enum values and are mapped back through EventType.fromValue.
              // The write path emits key.value, so both sides must agree on that numbering. Ids
              // this build does not know map to null, and their entries are dropped.
              EventType _key = EventType.fromValue(protocol.readI32());
              String _value = protocol.readString();
              if (_key != null) {
                tmpEvents.put(_key, _value);
              }
            }
            protocol.readMapEnd();
            // Replaces the builder's map outright, including the default empty one, so a second
            // field 1 in the same stream discards the first.
            builder.enabledEvents = tmpEvents;
          } else {
            ProtocolUtil.skip(protocol, field.typeId);
          }
          break;

          case 2:
            if (field.typeId == TType.LIST) {
              final ListMetadata listMetadata = protocol.readListBegin();
              final List<EventTypeConfig> tmpEventTypes = new ArrayList<EventTypeConfig>(listMetadata.size);
              for (int i = 0; i < listMetadata.size; ++i) {
                tmpEventTypes.add(EventTypeConfig.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              builder.enabledEventTypes = tmpEventTypes;
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 3:
            if (field.typeId == TType.STRUCT) {
              builder.accidentConfig = AccidentConfig.ADAPTER.read(protocol);
            }
            else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 4:
            if (field.typeId == TType.STRUCT) {
              builder.speedingConfig = SpeedingConfig.ADAPTER.read(protocol);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          case 5:
            if (field.typeId == TType.STRUCT) {
              builder.v3Config = V3Config.ADAPTER.read(protocol);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;

          default:
            ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.buildConfig();
    }

    @Override
    public void write(Protocol protocol,
        EventDetectionSdkConfig struct)
        throws IOException {
      protocol.writeStructBegin("EventDetectionSdkConfig");
      // Only non-null fields are written. On read, an omitted field falls back to the builder
      // default, which for this map is empty, so a null map and an empty map both read back as
      // empty.
      if (struct.enabledEvents != null) {
        protocol.writeFieldBegin("enabled_events", 1, TType.MAP);
        // The header carries the entry count taken before iterating; entries then follow in the
        // map's own iteration order.
        protocol.writeMapBegin(TType.I32, TType.STRING, struct.enabledEvents.size());
        for (Map.Entry<EventType, String> entry : struct.enabledEvents.entrySet()) {
          EventType key = entry.getKey();
          String value = entry.getValue();
          protocol.writeI32(key.value);
          protocol.writeString(value);
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      if (struct.enabledEventTypes != null) {
        protocol.writeFieldBegin("enabled_event_types", 2, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.enabledEventTypes.size());
        for (EventTypeConfig eventTypeConfig : struct.enabledEventTypes) {
          EventTypeConfig.ADAPTER.write(protocol, eventTypeConfig);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.accidentConfig != null) {
        protocol.writeFieldBegin("accident_config", 3, TType.STRUCT);
        AccidentConfig.ADAPTER.write(protocol, struct.accidentConfig);
        protocol.writeFieldEnd();
      }
      if (struct.speedingConfig != null) {
        protocol.writeFieldBegin("speeding_config", 4, TType.STRUCT);
        SpeedingConfig.ADAPTER.write(protocol, struct.speedingConfig);
        protocol.writeFieldEnd();
      }
      if(struct.v3Config != null) {
        protocol.writeFieldBegin("v3_config", 5, TType.STRUCT);
        V3Config.ADAPTER.write(protocol, struct.v3Config);
        protocol.writeFieldEnd();
      }
      // The stop marker ends this struct; readFields keeps reading field headers until it meets
      // one.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  /**
   * Package-private fields let the adapter fill them directly, and the built struct keeps
   * references to the collections assigned here.
   */
  public static final class EventDetectionSdkConfigBuilder implements StructBuilder<EventDetectionSdkConfig> {
    @Nullable
    Map<EventType, String> enabledEvents;

    @Nullable
    List<EventTypeConfig> enabledEventTypes;

    @Nullable
    AccidentConfig accidentConfig;

    @Nullable
    SpeedingConfig speedingConfig;

    @Nullable
    V3Config v3Config;

    public EventDetectionSdkConfigBuilder() {
      // Only enabledEvents gets a default, an empty map, so a struct built with no input still
      // writes field 1 with zero entries.
      this.enabledEvents = new HashMap<>();
    }

    @Override
    public void reset() {
      // Mirrors the constructor's defaults by assigning a new empty map instead of clearing the
      // old one, so a struct already built over the previous map is not changed.
      this.enabledEvents = new HashMap<>();
      this.enabledEventTypes = null;
      this.accidentConfig = null;
      this.speedingConfig = null;
      this.v3Config = null;
    }

    public EventDetectionSdkConfig buildConfig() {
      return new EventDetectionSdkConfig(this);
    }

    @Override
    public EventDetectionSdkConfig build() {
      return buildConfig();
    }
  }
}
