/*
 * Holds the settings that control which recorded data types are uploaded and when, as an immutable
 * struct serialized field by field over a Thrifty Protocol. The nested adapter reads fields into a
 * Builder, whose defaults stand for any field the input omits. Build then copies the builder's
 * values into the struct and wraps its collections as unmodifiable views. Writing goes the other
 * way through ADAPTER, emitting only the non-null fields, each under its numeric id, and ending
 * with a stop marker. DataType and the nested config structs are encoded through their own ids and
 * adapters.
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

public final class UploadSdkConfig implements Struct {
  /**
   * One shared instance serves both directions: read(protocol) to decode, and write(protocol,
   * struct), which this struct's own write calls.
   */
  public static final Adapter<UploadSdkConfig, Builder> ADAPTER = new UploadSdkConfigAdapter();

  /**
   * Holds only ids that DataType knows; unknown ids in the input are dropped on read, so this list
   * can be shorter than the list on the wire.
   */
  @Nullable public final List<DataType> enabledTypes;

  @Nullable public final Boolean uploadAtEndOfTrip;

  /**
   * Stored as read, with no range check; the Builder defaults it to 60 when the input leaves out
   * field 3.
   */
  @Nullable public final Integer uploadFrequencyMinutes;

  @Nullable public final Boolean summaryOnly;

  @Nullable public final Boolean fullUploadOnAccident;

  @Nullable public final Boolean uploadOnlyOnWifi;

  /**
   * Keyed by data type, so there is at most one config per type; on read, entries whose id is
   * unknown to DataType are dropped.
   */
  @Nullable public final Map<DataType, DataTypeUploadConfig> enabledTypesConfig;

  @Nullable public final List<DataTypeUploadConfig> enabledTypesUploadConfig;

  @Nullable public final Boolean uploadRawDataOnFeedback;

  @Nullable
  public final List<DebugDataTypeUploadConfig> enabledDebugDataTypesUploadConfig;

  @Nullable public final EventDataUploadConfig eventDataUploadConfig;

  /**
   * Collections.unmodifiable* gives read-only views over the builder's own collections rather than
   * copies, so a collection must not be changed after it is handed to build; the adapter creates a
   * new one for each collection field it reads.
   */
  private UploadSdkConfig(Builder builder) {
    this.enabledTypes =
        builder.enabledTypes == null ? null : Collections.unmodifiableList(builder.enabledTypes);
    this.uploadAtEndOfTrip = builder.uploadAtEndOfTrip;
    this.uploadFrequencyMinutes = builder.uploadFrequencyMinutes;
    this.summaryOnly = builder.summaryOnly;
    this.fullUploadOnAccident = builder.fullUploadOnAccident;
    this.uploadOnlyOnWifi = builder.uploadOnlyOnWifi;
    this.enabledTypesConfig =
        builder.enabledTypesConfig == null
            ? null
            : Collections.unmodifiableMap(builder.enabledTypesConfig);
    this.enabledTypesUploadConfig =
        builder.enabledTypesUploadConfig == null
            ? null
            : Collections.unmodifiableList(builder.enabledTypesUploadConfig);
    this.uploadRawDataOnFeedback = builder.uploadRawDataOnFeedback;
    this.enabledDebugDataTypesUploadConfig =
        builder.enabledDebugDataTypesUploadConfig != null
            ? Collections.unmodifiableList(builder.enabledDebugDataTypesUploadConfig)
            : null;
    this.eventDataUploadConfig = builder.eventDataUploadConfig;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    if (!(o instanceof UploadSdkConfig)) return false;
    UploadSdkConfig other = (UploadSdkConfig) o;
    // Field by field, two values match when they are the same reference, which covers both being
    // null, or when this one is non-null and equals the other; lists compare in order, while the
    // map compares its entries regardless of order.
    return (this.enabledTypes == other.enabledTypes
            || (this.enabledTypes != null && this.enabledTypes.equals(other.enabledTypes)))
        && (this.uploadAtEndOfTrip == other.uploadAtEndOfTrip
            || (this.uploadAtEndOfTrip != null
                && this.uploadAtEndOfTrip.equals(other.uploadAtEndOfTrip)))
        && (this.uploadFrequencyMinutes == other.uploadFrequencyMinutes
            || (this.uploadFrequencyMinutes != null
                && this.uploadFrequencyMinutes.equals(other.uploadFrequencyMinutes)))
        && (this.summaryOnly == other.summaryOnly
            || (this.summaryOnly != null && this.summaryOnly.equals(other.summaryOnly)))
        && (this.fullUploadOnAccident == other.fullUploadOnAccident
            || (this.fullUploadOnAccident != null
                && this.fullUploadOnAccident.equals(other.fullUploadOnAccident)))
        && (this.uploadOnlyOnWifi == other.uploadOnlyOnWifi
            || (this.uploadOnlyOnWifi != null
                && this.uploadOnlyOnWifi.equals(other.uploadOnlyOnWifi)))
        && (this.enabledTypesConfig == other.enabledTypesConfig
            || (this.enabledTypesConfig != null
                && this.enabledTypesConfig.equals(other.enabledTypesConfig)))
        && (this.enabledTypesUploadConfig == other.enabledTypesUploadConfig
            || (this.enabledTypesUploadConfig != null
                && this.enabledTypesUploadConfig.equals(other.enabledTypesUploadConfig)))
        && (this.uploadRawDataOnFeedback == other.uploadRawDataOnFeedback
            || (this.uploadRawDataOnFeedback != null
                && this.uploadRawDataOnFeedback.equals(other.uploadRawDataOnFeedback)))
        && (this.enabledDebugDataTypesUploadConfig == other.enabledDebugDataTypesUploadConfig
            || (this.enabledDebugDataTypesUploadConfig != null
                && this.enabledDebugDataTypesUploadConfig.equals(
                    other.enabledDebugDataTypesUploadConfig)))
        && (this.eventDataUploadConfig == other.eventDataUploadConfig
            || (this.eventDataUploadConfig != null
                && this.eventDataUploadConfig.equals(other.eventDataUploadConfig)));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed and, for each field in declaration order, XORs in that field's hash
    // (0 for null) and multiplies by a fixed constant, with int overflow wrapping around. Because
    // each step multiplies, field order changes the result, and equal objects still hash alike
    // since equals compares the same fields.
    int hashCode = 16777619;
    hashCode ^= (this.enabledTypes == null ? 0 : this.enabledTypes.hashCode());
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.uploadAtEndOfTrip == null ? 0 : this.uploadAtEndOfTrip.hashCode());
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.uploadFrequencyMinutes == null ? 0 : this.uploadFrequencyMinutes.hashCode());
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.summaryOnly == null ? 0 : this.summaryOnly.hashCode());
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.fullUploadOnAccident == null ? 0 : this.fullUploadOnAccident.hashCode());
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.uploadOnlyOnWifi == null ? 0 : this.uploadOnlyOnWifi.hashCode());
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.enabledTypesConfig == null ? 0 : this.enabledTypesConfig.hashCode());
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.enabledTypesUploadConfig == null ? 0 : this.enabledTypesUploadConfig.hashCode());
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.uploadRawDataOnFeedback == null ? 0 : this.uploadRawDataOnFeedback.hashCode());
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.enabledDebugDataTypesUploadConfig == null ? 0 : this.enabledDebugDataTypesUploadConfig.hashCode());
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.eventDataUploadConfig == null ? 0 : this.eventDataUploadConfig.hashCode());
    hashCode *= 0x811C9DC5;
    return hashCode;
  }

  @Override
  public String toString() {
    // Labels use the snake_case field names that write puts on the wire, not the Java names.
    return "UploadSdkConfig{"
        + "enabled_types=" + enabledTypes
        + ", upload_at_end_of_trip=" + uploadAtEndOfTrip
        + ", upload_frequency_minutes=" + uploadFrequencyMinutes
        + ", summary_only=" + summaryOnly
        + ", full_upload_on_accident=" + fullUploadOnAccident
        + ", upload_only_on_wifi=" + uploadOnlyOnWifi
        + ", enabled_types_config=" + enabledTypesConfig
        + ", enabled_types_upload_config=" + enabledTypesUploadConfig
        + ", upload_raw_data_on_feedback=" + uploadRawDataOnFeedback
        + ", enabled_debug_data_types_upload_config=" + enabledDebugDataTypesUploadConfig
        + ", event_data_upload_config=" + this.eventDataUploadConfig
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    // Same as ADAPTER.write(protocol, this): only non-null fields are emitted.
    ADAPTER.write(protocol, this);
  }

  /**
   * Accumulates field values for build; its fields are package-private, and the adapter in this
   * class sets them directly while reading.
   */
  public static final class Builder implements StructBuilder<UploadSdkConfig> {
    List<DataType> enabledTypes;

    /**
     * Defaults here are what a read yields for each absent field: true for field 2, 60 for field
     * 3, false for fields 4, 5, 6 and 9, and null for the collection and struct fields.
     */
    Boolean uploadAtEndOfTrip = Boolean.TRUE;

    Integer uploadFrequencyMinutes = 60;

    Boolean summaryOnly = Boolean.FALSE;

    Boolean fullUploadOnAccident = Boolean.FALSE;

    Boolean uploadOnlyOnWifi = Boolean.FALSE;

    Map<DataType, DataTypeUploadConfig> enabledTypesConfig;

    List<DataTypeUploadConfig> enabledTypesUploadConfig;

    Boolean uploadRawDataOnFeedback = Boolean.FALSE;

    List<DebugDataTypeUploadConfig> enabledDebugDataTypesUploadConfig;

    EventDataUploadConfig eventDataUploadConfig;

    public Builder() {
    }

    @Override
    public void reset() {
      // Restores the same defaults as the field initializers. Collection fields are set to null
      // rather than cleared, so a struct built earlier keeps its contents even though its views
      // wrap the builder's former collections.
      this.enabledTypes = null;
      this.uploadAtEndOfTrip = Boolean.TRUE;
      this.uploadFrequencyMinutes = 60;
      this.summaryOnly = Boolean.FALSE;
      this.fullUploadOnAccident = Boolean.FALSE;
      this.uploadOnlyOnWifi = Boolean.FALSE;
      this.enabledTypesConfig = null;
      this.enabledTypesUploadConfig = null;
      this.uploadRawDataOnFeedback = Boolean.FALSE;
      this.enabledDebugDataTypesUploadConfig = null;
      this.eventDataUploadConfig = null;
    }

    @Override
    public UploadSdkConfig build() {
      // Each call makes a new struct over the builder's current values; the collections are shared
      // with the builder, not copied.
      return new UploadSdkConfig(this);
    }
  }

  static final class UploadSdkConfigAdapter implements Adapter<UploadSdkConfig, Builder> {
    @Override
    public UploadSdkConfig read(Protocol protocol, Builder builder) throws IOException {
      // Loops field by field until the STOP marker. A known id with the expected wire type is
      // decoded into the builder. A known id with another type, or an unknown id, is skipped with
      // ProtocolUtil.skip so the stream stays aligned on the next field header. Fields absent from
      // the input keep whatever the builder already holds.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // STOP ends the field list and carries no field body, so the loop exits before
        // readFieldEnd.
        if (field.typeId == TType.STOP) { break; }
        switch (field.fieldId) {
          case 1: {
            if (field.typeId == TType.LIST) {
              ListMetadata metadata = protocol.readListBegin();
              // The list is sized for the wire count, but dropped ids make the result shorter: ids
              // 1, 29, 32 read as [Trip, Barometer], since 29 has no constant.
              List<DataType> enabledTypes = new ArrayList<>(metadata.size);
              for (int i = 0; i < metadata.size; i++) {
                // fromValue returns null for ids it does not know. Such entries are dropped.
                DataType type = DataType.fromValue(protocol.readI32());
                if (type != null) {
                  enabledTypes.add(type);
                }
              }
              protocol.readListEnd();
              builder.enabledTypes = enabledTypes;
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 2: {
            if (field.typeId == TType.BOOL) {
              builder.uploadAtEndOfTrip = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 3: {
            if (field.typeId == TType.I32) {
              // Any i32 is accepted, including zero or negative values.
              builder.uploadFrequencyMinutes = protocol.readI32();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 4: {
            if (field.typeId == TType.BOOL) {
              builder.summaryOnly = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 5: {
            if (field.typeId == TType.BOOL) {
              builder.fullUploadOnAccident = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 6: {
            if (field.typeId == TType.BOOL) {
              builder.uploadOnlyOnWifi = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 7: {
            if (field.typeId == TType.MAP) {
              MapMetadata metadata = protocol.readMapBegin();
              // Keys come from DataType.fromValue, so unknown ids become a null key; their
              // entries are read and dropped. Duplicate known keys overwrite earlier ones.
              Map<DataType, DataTypeUploadConfig> enabledTypesConfig = new HashMap<>(metadata.size);
              for (int i = 0; i < metadata.size; i++) {
                DataType key = DataType.fromValue(protocol.readI32());
                // The value is decoded before the key is checked because its bytes must be
                // consumed in every case; skipping that read for an unknown key would leave the
                // next key read starting in the middle of a struct.
                DataTypeUploadConfig value = DataTypeUploadConfig.ADAPTER.read(protocol);
                if (key != null) {
                  enabledTypesConfig.put(key, value);
                }
              }
              protocol.readMapEnd();
              builder.enabledTypesConfig = enabledTypesConfig;
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 8: {
            if (field.typeId == TType.LIST) {
              ListMetadata metadata = protocol.readListBegin();
              // Unlike the typed-id fields, nothing is filtered here: every struct is kept in wire
              // order, duplicates included.
              List<DataTypeUploadConfig> enabledTypesUploadConfig = new ArrayList<>(metadata.size);
              for (int i = 0; i < metadata.size; i++) {
                DataTypeUploadConfig item = DataTypeUploadConfig.ADAPTER.read(protocol);
                enabledTypesUploadConfig.add(item);
              }
              protocol.readListEnd();
              builder.enabledTypesUploadConfig = enabledTypesUploadConfig;
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 9: {
            if (field.typeId == TType.BOOL) {
              builder.uploadRawDataOnFeedback = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 10: {
            if (field.typeId == TType.LIST) {
              ListMetadata metadata = protocol.readListBegin();
              List<DebugDataTypeUploadConfig> enabledDebugDataTypesUploadConfig = new ArrayList<>(metadata.size);
              for (int i = 0; i < metadata.size; i++) {
                DebugDataTypeUploadConfig item = DebugDataTypeUploadConfig.ADAPTER.read(protocol);
                enabledDebugDataTypesUploadConfig.add(item);
              }
              protocol.readListEnd();
              builder.enabledDebugDataTypesUploadConfig = enabledDebugDataTypesUploadConfig;
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 11: {
            if (field.typeId == TType.STRUCT) {
              // A repeated field 11 replaces the earlier value, as with every field here.
              builder.eventDataUploadConfig = EventDataUploadConfig.ADAPTER.read(protocol);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          default: {
            // Unknown field ids are skipped, so input that carries fields beyond 11 still reads.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
          }
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public UploadSdkConfig read(Protocol protocol) throws IOException {
      // A fresh Builder means omitted fields get the defaults: input holding only STOP reads as
      // uploadAtEndOfTrip true, uploadFrequencyMinutes 60, the other flags false and all
      // collections null. The two-argument form keeps whatever a passed builder holds, so a reused
      // builder needs reset first.
      return read(protocol, new Builder());
    }

    @Override
    public void write(Protocol protocol, UploadSdkConfig struct) throws IOException {
      // Writes only non-null fields, in id order. A null flag is therefore not preserved: after a
      // round trip, a null uploadAtEndOfTrip comes back as true from the Builder default.
      protocol.writeStructBegin("UploadSdkConfig");
      if (struct.enabledTypes != null) {
        protocol.writeFieldBegin("enabled_types", 1, TType.LIST);
        // The count goes in the list header before the elements, and getValue is called on each
        // element, so a null element would throw NullPointerException partway through the list.
        protocol.writeListBegin(TType.I32, struct.enabledTypes.size());
        for (DataType type : struct.enabledTypes) {
          protocol.writeI32(type.getValue());
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.uploadAtEndOfTrip != null) {
        protocol.writeFieldBegin("upload_at_end_of_trip", 2, TType.BOOL);
        protocol.writeBool(struct.uploadAtEndOfTrip);
        protocol.writeFieldEnd();
      }
      if (struct.uploadFrequencyMinutes != null) {
        protocol.writeFieldBegin("upload_frequency_minutes", 3, TType.I32);
        protocol.writeI32(struct.uploadFrequencyMinutes);
        protocol.writeFieldEnd();
      }
      if (struct.summaryOnly != null) {
        protocol.writeFieldBegin("summary_only", 4, TType.BOOL);
        protocol.writeBool(struct.summaryOnly);
        protocol.writeFieldEnd();
      }
      if (struct.fullUploadOnAccident != null) {
        protocol.writeFieldBegin("full_upload_on_accident", 5, TType.BOOL);
        protocol.writeBool(struct.fullUploadOnAccident);
        protocol.writeFieldEnd();
      }
      if (struct.uploadOnlyOnWifi != null) {
        protocol.writeFieldBegin("upload_only_on_wifi", 6, TType.BOOL);
        protocol.writeBool(struct.uploadOnlyOnWifi);
        protocol.writeFieldEnd();
      }
      if (struct.enabledTypesConfig != null) {
        protocol.writeFieldBegin("enabled_types_config", 7, TType.MAP);
        // Keys are written as DataType ids and values through the nested adapter; entries go out
        // in the map's iteration order, which for a map produced by read is HashMap order, not
        // input order.
        protocol.writeMapBegin(TType.I32, TType.STRUCT, struct.enabledTypesConfig.size());
        for (Map.Entry<DataType, DataTypeUploadConfig> entry : struct.enabledTypesConfig.entrySet()) {
          protocol.writeI32(entry.getKey().getValue());
          DataTypeUploadConfig.ADAPTER.write(protocol, entry.getValue());
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      if (struct.enabledTypesUploadConfig != null) {
        protocol.writeFieldBegin("enabled_types_upload_config", 8, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.enabledTypesUploadConfig.size());
        for (DataTypeUploadConfig item : struct.enabledTypesUploadConfig) {
          DataTypeUploadConfig.ADAPTER.write(protocol, item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.uploadRawDataOnFeedback != null) {
        protocol.writeFieldBegin("upload_raw_data_on_feedback", 9, TType.BOOL);
        protocol.writeBool(struct.uploadRawDataOnFeedback);
        protocol.writeFieldEnd();
      }
      if (struct.enabledDebugDataTypesUploadConfig != null) {
        protocol.writeFieldBegin("enabled_debug_data_types_upload_config", 10, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.enabledDebugDataTypesUploadConfig.size());
        for (DebugDataTypeUploadConfig item : struct.enabledDebugDataTypesUploadConfig) {
          DebugDataTypeUploadConfig.ADAPTER.write(protocol, item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.eventDataUploadConfig != null) {
        protocol.writeFieldBegin("event_data_upload_config", 11, TType.STRUCT);
        EventDataUploadConfig.ADAPTER.write(protocol, struct.eventDataUploadConfig);
        protocol.writeFieldEnd();
      }
      // The stop marker is what read's STOP check looks for; without it a reader would run on into
      // the following bytes.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }
}
