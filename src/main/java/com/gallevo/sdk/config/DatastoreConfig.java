/*
 * Holds datastore cleanup settings as an immutable Thrift struct and converts it to and from the
 * wire through the Thrifty protocol. Values are gathered in DatastoreConfigBuilder, either by hand
 * or by the adapter's readFields loop. The private constructor then copies them into final fields
 * and wraps each list as a read-only view. Writing goes through the shared ADAPTER, which emits
 * only non-null fields under ids 1 to 4. A reader that meets a missing id therefore keeps whatever
 * the builder already held, which for the two retention counts is 3 and 30.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Controls cleanup config of datastore.
 */
public final class DatastoreConfig implements Struct {
  /**
   * Single adapter with no state of its own, shared by every instance; write(Protocol) delegates
   * to it.
   */
  public static final Adapter<DatastoreConfig, DatastoreConfigBuilder> ADAPTER =
      new DatastoreConfigAdapter();

  /**
   * List of cleanup configs for different data types.
   * (applies only on android).
   */
  public final @Nullable List<DataTypeCleanupConfig> customDataTypesCleanupConfigAndroid;

  /**
   * List of cleanup configs for different data types.
   * (applies only on ios).
   */
  public final @Nullable List<DataTypeCleanupConfig> customDataTypesCleanupConfigIos;

  /**
   * Default max days to retain data which is not associated with a trip.
   */
  public final @Nullable Short maxDefaultNonTripRetentionDays;

  /**
   * Default max hours a trip's data should be retained.
   */
  public final @Nullable Short maxDefaultTripDataRetentionHours;

  /**
   * Only reachable through the builder. Lists are wrapped with Collections.unmodifiableList, a
   * view rather than a copy, so in-place changes to a list the builder passed in still show
   * through. A null list stays null rather than becoming an empty list.
   */
  private DatastoreConfig(DatastoreConfigBuilder builder) {
    this.customDataTypesCleanupConfigAndroid = builder.customDataTypesCleanupConfigAndroid == null ? null : Collections.unmodifiableList(builder.customDataTypesCleanupConfigAndroid);
    this.customDataTypesCleanupConfigIos = builder.customDataTypesCleanupConfigIos == null ? null : Collections.unmodifiableList(builder.customDataTypesCleanupConfigIos);
    this.maxDefaultNonTripRetentionDays = builder.maxDefaultNonTripRetentionDays;
    this.maxDefaultTripDataRetentionHours = builder.maxDefaultTripDataRetentionHours;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DatastoreConfig)) return false;
    DatastoreConfig that = (DatastoreConfig) other;
    // Each field matches when both sides are the same reference (including both null) or when the
    // left side is non-null and equals the right. Lists compare element by element in order, and
    // Short values compare by numeric value.
    return (this.customDataTypesCleanupConfigAndroid == that.customDataTypesCleanupConfigAndroid || (this.customDataTypesCleanupConfigAndroid != null && this.customDataTypesCleanupConfigAndroid.equals(that.customDataTypesCleanupConfigAndroid)))
      && (this.customDataTypesCleanupConfigIos == that.customDataTypesCleanupConfigIos || (this.customDataTypesCleanupConfigIos != null && this.customDataTypesCleanupConfigIos.equals(that.customDataTypesCleanupConfigIos)))
      && (this.maxDefaultNonTripRetentionDays == that.maxDefaultNonTripRetentionDays || (this.maxDefaultNonTripRetentionDays != null && this.maxDefaultNonTripRetentionDays.equals(that.maxDefaultNonTripRetentionDays)))
      && (this.maxDefaultTripDataRetentionHours == that.maxDefaultTripDataRetentionHours || (this.maxDefaultTripDataRetentionHours != null && this.maxDefaultTripDataRetentionHours.equals(that.maxDefaultTripDataRetentionHours)));
  }

  @Override
  public int hashCode() {
    // Folds the four fields in declaration order: start from 16777619, XOR in each field's hash (0
    // when null), then multiply by -2128831035, letting int overflow wrap. Because mixing depends
    // on order, swapping the Android and iOS lists generally gives a different hash.
    return (((((((16777619 ^ (this.customDataTypesCleanupConfigAndroid == null ? 0 : this.customDataTypesCleanupConfigAndroid.hashCode())) * -2128831035) ^ (this.customDataTypesCleanupConfigIos == null ? 0 : this.customDataTypesCleanupConfigIos.hashCode())) * -2128831035) ^ (this.maxDefaultNonTripRetentionDays == null ? 0 : this.maxDefaultNonTripRetentionDays.hashCode())) * -2128831035) ^ (this.maxDefaultTripDataRetentionHours == null ? 0 : this.maxDefaultTripDataRetentionHours.hashCode())) * -2128831035;
  }

  @Override
  public String toString() {
    // Uses the snake_case wire names rather than the Java field names; null fields print as null.
    return "DatastoreConfig{"
      + "custom_data_types_cleanup_config_android="
      + this.customDataTypesCleanupConfigAndroid
      + ", custom_data_types_cleanup_config_ios="
      + this.customDataTypesCleanupConfigIos
      + ", max_default_non_trip_retention_days="
      + this.maxDefaultNonTripRetentionDays
      + ", max_default_trip_data_retention_hours="
      + this.maxDefaultTripDataRetentionHours
      + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class DatastoreConfigAdapter implements Adapter<DatastoreConfig, DatastoreConfigBuilder> {
    @Override
    public DatastoreConfig read(Protocol protocol) throws IOException {
      // A fresh builder starts with the retention defaults 3 and 30, so those are the values
      // returned when the input omits ids 3 or 4.
      DatastoreConfigBuilder builder = new DatastoreConfigBuilder();
      return readFields(protocol, builder);
    }

    @Override
    public DatastoreConfig read(Protocol protocol, DatastoreConfigBuilder builder) throws IOException {
      // Fields absent from the input keep whatever this caller-supplied builder already holds;
      // readFields does not reset it first.
      return readFields(protocol, builder);
    }

    /**
     * Reads field headers until the STOP marker. Each known id is accepted only with its expected
     * type; any other type, or an unknown id, is skipped with ProtocolUtil.skip so the stream
     * stays aligned for the next header. For example, id 3 arriving as I32 is skipped and
     * maxDefaultNonTripRetentionDays stays at the builder's 3.
     */
    private static DatastoreConfig readFields(Protocol protocol, DatastoreConfigBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
          if (field.typeId == TType.LIST) {
            ListMetadata listMetadata1 = protocol.readListBegin();
            // Capacity comes from the list header's element count; each element is decoded as a
            // nested DataTypeCleanupConfig through its own adapter.
            List<DataTypeCleanupConfig> _list1 = new ArrayList<>(listMetadata1.size);
            for (int i = 0; i < listMetadata1.size; i++) {
              DataTypeCleanupConfig _listItem1;
              _listItem1 = DataTypeCleanupConfig.ADAPTER.read(protocol);
              _list1.add(_listItem1);
            }
            protocol.readListEnd();
            // A repeated id 1 replaces the earlier list rather than appending to it.
            builder.customDataTypesCleanupConfigAndroid = _list1;
          } else {
            com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
          }
          break;
          case 2:
          if (field.typeId == TType.LIST) {
            ListMetadata listMetadata0 = protocol.readListBegin();
            List<DataTypeCleanupConfig> _list0 = new ArrayList<>(listMetadata0.size);
            for (int i = 0; i < listMetadata0.size; i++) {
              DataTypeCleanupConfig _listItem0;
              _listItem0 = DataTypeCleanupConfig.ADAPTER.read(protocol);
              _list0.add(_listItem0);
            }
            protocol.readListEnd();
            builder.customDataTypesCleanupConfigIos = _list0;
          } else {
            com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
          }
          break;
          case 3:
          if (field.typeId == TType.I16) {
            builder.maxDefaultNonTripRetentionDays = protocol.readI16();
          } else {
            com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
          }
          break;
          case 4:
          if (field.typeId == TType.I16) {
            builder.maxDefaultTripDataRetentionHours = protocol.readI16();
          } else {
            com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
          }
          break;
          default:
          com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
          break;
        }
        // Called after every field, skipped ones included, so each readFieldBegin has its matching
        // end.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Creates a new immutable instance from the builder's current values.
      return builder.buildConfig();
    }

    @Override
    public void write(Protocol protocol, DatastoreConfig struct) throws IOException {
      // Null fields are left out entirely, so a null retention value written here reads back as
      // the builder default (3 or 30), not as null.
      protocol.writeStructBegin("DatastoreConfig");
      if (struct.customDataTypesCleanupConfigAndroid != null) {
        protocol.writeFieldBegin("custom_data_types_cleanup_config_android", 1, TType.LIST);
        // The header records the element type STRUCT and the list size before the elements; the
        // reader uses that size to know how many elements to decode.
        protocol.writeListBegin(TType.STRUCT, struct.customDataTypesCleanupConfigAndroid.size());
        for (DataTypeCleanupConfig item0 : struct.customDataTypesCleanupConfigAndroid) {
          DataTypeCleanupConfig.ADAPTER.write(protocol, item0);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.customDataTypesCleanupConfigIos != null) {
        protocol.writeFieldBegin("custom_data_types_cleanup_config_ios", 2, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.customDataTypesCleanupConfigIos.size());
        for (DataTypeCleanupConfig item0 : struct.customDataTypesCleanupConfigIos) {
          DataTypeCleanupConfig.ADAPTER.write(protocol, item0);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.maxDefaultNonTripRetentionDays != null) {
        protocol.writeFieldBegin("max_default_non_trip_retention_days", 3, TType.I16);
        protocol.writeI16(struct.maxDefaultNonTripRetentionDays);
        protocol.writeFieldEnd();
      }
      if (struct.maxDefaultTripDataRetentionHours != null) {
        protocol.writeFieldBegin("max_default_trip_data_retention_hours", 4, TType.I16);
        protocol.writeI16(struct.maxDefaultTripDataRetentionHours);
        protocol.writeFieldEnd();
      }
      // The STOP marker is what ends the reader's loop; without it readFields would treat the
      // following bytes as another field header.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  /**
   * Mutable collector used by callers and by the adapter while reading. Its fields are
   * package-private, so only code in this package can set them directly.
   */
  public static final class DatastoreConfigBuilder implements StructBuilder<DatastoreConfig> {
    @Nullable List<DataTypeCleanupConfig> customDataTypesCleanupConfigAndroid;

    @Nullable List<DataTypeCleanupConfig> customDataTypesCleanupConfigIos;

    @Nullable Short maxDefaultNonTripRetentionDays;

    @Nullable Short maxDefaultTripDataRetentionHours;

    public DatastoreConfigBuilder() {
      this.customDataTypesCleanupConfigAndroid = null;
      this.customDataTypesCleanupConfigIos = null;
      // Defaults apply whenever nothing sets these values: 3 for non-trip retention days and 30
      // for trip retention hours.
      this.maxDefaultNonTripRetentionDays = (short) 3;
      this.maxDefaultTripDataRetentionHours = (short) 30;
    }

    @Override
    public void reset() {
      // Restores the same state as the constructor, including the 3 and 30 defaults, rather than
      // clearing everything to null.
      this.customDataTypesCleanupConfigAndroid = null;
      this.customDataTypesCleanupConfigIos = null;
      this.maxDefaultNonTripRetentionDays = (short) 3;
      this.maxDefaultTripDataRetentionHours = (short) 30;
    }

    @Override
    public DatastoreConfig build() {
      // Same result as buildConfig; both create a new instance from the current fields.
      return buildConfig();
    }

    public DatastoreConfig buildConfig() {
      return new DatastoreConfig(this);
    }
  }
}
