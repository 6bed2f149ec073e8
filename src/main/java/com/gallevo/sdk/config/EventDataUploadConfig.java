/*
 * Carries two optional lists for event data upload, DataTypeUploadConfig entries and event
 * detector id strings, as an immutable Thrift struct. EventDataUploadConfigBuilder gathers the
 * lists, and the private constructor wraps each one as a read-only view. The shared adapter writes
 * each non-null list as a Thrift list under ids 1 and 2 and reads them back element by element.
 * Null and empty differ: a null list is not written and reads back null, while an empty list is
 * written with size 0 and reads back as an empty list.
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

public final class EventDataUploadConfig implements Struct {
  public static final Adapter<EventDataUploadConfig, EventDataUploadConfigBuilder> ADAPTER =
      new EventDataUploadConfigAdapter();

  public final @Nullable List<DataTypeUploadConfig> enabledUploadTypes;

  public final @Nullable List<String> eventDetectorIds;

  /**
   * Wraps rather than copies, so in-place changes to a list the builder passed in still show
   * through in this instance.
   */
  private EventDataUploadConfig(EventDataUploadConfigBuilder builder) {
    this.enabledUploadTypes = builder.enabledUploadTypes == null ? null : Collections.unmodifiableList(builder.enabledUploadTypes);
    this.eventDetectorIds = builder.eventDetectorIds == null ? null : Collections.unmodifiableList(builder.eventDetectorIds);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof EventDataUploadConfig)) return false;
    EventDataUploadConfig that = (EventDataUploadConfig) other;
    // Lists are equal when both are null or hold equal elements in the same order; a null list and
    // an empty list are not equal.
    return (this.enabledUploadTypes == that.enabledUploadTypes || (this.enabledUploadTypes != null && this.enabledUploadTypes.equals(that.enabledUploadTypes)))
      && (this.eventDetectorIds == that.eventDetectorIds || (this.eventDetectorIds != null && this.eventDetectorIds.equals(that.eventDetectorIds)));
  }

  @Override
  public int hashCode() {
    // Same ordered XOR-and-multiply fold over the two list hashes, with 0 standing for a null
    // list.
    return (((16777619 ^ (this.enabledUploadTypes == null ? 0 : this.enabledUploadTypes.hashCode())) * -2128831035) ^ (this.eventDetectorIds == null ? 0 : this.eventDetectorIds.hashCode())) * -2128831035;
  }

  @Override
  public String toString() {
    return "EventDataUploadConfig{"
      + "enabled_upload_types="
      + this.enabledUploadTypes
      + ", event_detector_ids="
      + this.eventDetectorIds
      + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class EventDataUploadConfigAdapter implements Adapter<EventDataUploadConfig, EventDataUploadConfigBuilder> {
    @Override
    public EventDataUploadConfig read(Protocol protocol) throws IOException {
      EventDataUploadConfigBuilder builder = new EventDataUploadConfigBuilder();
      return readFields(protocol, builder);
    }

    @Override
    public EventDataUploadConfig read(Protocol protocol, EventDataUploadConfigBuilder builder) throws IOException {
      // Reuses the caller's builder, so a list already set there survives when the input lacks
      // that id.
      return readFields(protocol, builder);
    }

    /**
     * Reads headers until STOP, decoding id 1 as a list of DataTypeUploadConfig structs and id 2
     * as a list of strings; wrong outer types and unknown ids are skipped. Each list is built
     * fresh, so a repeated id replaces the previous list rather than extending it.
     */
    private static EventDataUploadConfig readFields(Protocol protocol, EventDataUploadConfigBuilder builder) throws IOException {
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
            // Presized to the header's count; for a count of 0 the loop does not run and the field
            // becomes an empty list, not null.
            List<DataTypeUploadConfig> _list1 = new ArrayList<>(listMetadata1.size);
            for (int i = 0; i < listMetadata1.size; i++) {
              DataTypeUploadConfig _listItem1;
              _listItem1 = DataTypeUploadConfig.ADAPTER.read(protocol);
              _list1.add(_listItem1);
            }
            protocol.readListEnd();
            builder.enabledUploadTypes = _list1;
          } else {
            com.microsoft.thrifty.util.ProtocolUtil.skip(protocol, field.typeId);
          }
          break;
          case 2:
          if (field.typeId == TType.LIST) {
            ListMetadata listMetadata0 = protocol.readListBegin();
            List<String> _list0 = new ArrayList<>(listMetadata0.size);
            for (int i = 0; i < listMetadata0.size; i++) {
              String _listItem0;
              // Elements are read directly as strings with no per-element header, matching the
              // STRING element type written by write.
              _listItem0 = protocol.readString();
              _list0.add(_listItem0);
            }
            protocol.readListEnd();
            builder.eventDetectorIds = _list0;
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
    public void write(Protocol protocol, EventDataUploadConfig struct) throws IOException {
      protocol.writeStructBegin("EventDataUploadConfig");
      if (struct.enabledUploadTypes != null) {
        protocol.writeFieldBegin("enabled_upload_types", 1, TType.LIST);
        // The element type STRUCT and the count go in the list header, then each element is
        // written in full by DataTypeUploadConfig's adapter.
        protocol.writeListBegin(TType.STRUCT, struct.enabledUploadTypes.size());
        for (DataTypeUploadConfig item0 : struct.enabledUploadTypes) {
          DataTypeUploadConfig.ADAPTER.write(protocol, item0);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.eventDetectorIds != null) {
        protocol.writeFieldBegin("event_detector_ids", 2, TType.LIST);
        // The count written here must equal the number of strings that follow, because the reader
        // loops exactly that many times before expecting the list end.
        protocol.writeListBegin(TType.STRING, struct.eventDetectorIds.size());
        for (String item0 : struct.eventDetectorIds) {
          protocol.writeString(item0);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      // The STOP marker ends the reader's loop; an instance with both lists null is written as
      // just this marker.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  public static final class EventDataUploadConfigBuilder implements StructBuilder<EventDataUploadConfig> {
    @Nullable List<DataTypeUploadConfig> enabledUploadTypes;

    @Nullable List<String> eventDetectorIds;

    /**
     * Both lists start null, with no defaults; reset returns to the same state.
     */
    public EventDataUploadConfigBuilder() {
      this.enabledUploadTypes = null;
      this.eventDetectorIds = null;
    }

    @Override
    public void reset() {
      this.enabledUploadTypes = null;
      this.eventDetectorIds = null;
    }

    @Override
    public EventDataUploadConfig build() {
      // Same result as buildConfig.
      return buildConfig();
    }

    public EventDataUploadConfig buildConfig() {
      return new EventDataUploadConfig(this);
    }
  }
}
