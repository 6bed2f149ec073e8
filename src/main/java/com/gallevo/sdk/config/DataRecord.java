/*
 * Holds one immutable record with four required fields (version, data type, driver id, binary
 * payload) and five optional ones, and converts it to and from the Thrift wire format through the
 * Thrifty library. Records are created only by DataRecordBuilder, whose buildRecord rejects a
 * missing required field. DataRecordAdapter reads fields from a Protocol into a builder and writes
 * a record back out field by field. write on the record hands off to the shared ADAPTER, so all
 * serialisation logic lives in the adapter.
 */
package com.gallevo.sdk.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Objects;

import okio.ByteString;

public final class DataRecord implements Struct {
  /**
   * Single shared adapter instance. The adapter's constructor is private, so this is the only one,
   * and it keeps no state between calls.
   */
  public static final Adapter<DataRecord, DataRecordBuilder> ADAPTER = new DataRecordAdapter();

  @NonNull
  public final Short versionId;

  @NonNull
  public final DataType dataType;

  @NonNull
  public final String driverId;

  @NonNull
  public final ByteString payload;

  @Nullable
  public final Short dataVersionId;

  @Nullable
  public final Platform clientType;

  @Nullable
  public final String applicationId;

  @Nullable
  public final String userId;

  @Nullable
  public final Double payloadSensedFrequency;

  /**
   * Copies the builder's values. It is reached only through buildRecord, which has already checked
   * that the four required fields are non-null.
   */
  private DataRecord(DataRecordBuilder builder) {
    this.versionId = builder.versionId;
    this.dataType = builder.dataType;
    this.driverId = builder.driverId;
    this.payload = builder.payload;
    this.dataVersionId = builder.dataVersionId;
    this.clientType = builder.clientType;
    this.applicationId = builder.applicationId;
    this.userId = builder.userId;
    this.payloadSensedFrequency = builder.payloadSensedFrequency;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DataRecord)) return false;
    DataRecord that = (DataRecord) other;
    // Required fields are dereferenced without null checks because buildRecord guarantees them.
    // Optional fields are compared null-safely, so null equals only null and never equals a set
    // value. The == test catches the same object, or two nulls, before equals is tried.
    return (this.versionId == that.versionId || this.versionId.equals(that.versionId))
        && (this.dataType == that.dataType || this.dataType.equals(that.dataType))
        && (this.driverId == that.driverId || this.driverId.equals(that.driverId))
        && (this.payload == that.payload || this.payload.equals(that.payload))
        && (this.dataVersionId == that.dataVersionId || (this.dataVersionId != null && this.dataVersionId.equals(that.dataVersionId)))
        && (this.clientType == that.clientType || (this.clientType != null && this.clientType.equals(that.clientType)))
        && (this.applicationId == that.applicationId || (this.applicationId != null && this.applicationId.equals(that.applicationId)))
        && (this.userId == that.userId || (this.userId != null && this.userId.equals(that.userId)))
        && (this.payloadSensedFrequency == that.payloadSensedFrequency || (this.payloadSensedFrequency != null && this.payloadSensedFrequency.equals(that.payloadSensedFrequency)));
  }

  @Override
  public int hashCode() {
    // Folds each field's hash into the accumulator by XOR and then multiplies by a constant,
    // letting int overflow wrap. A null optional field contributes 0. Because each step
    // multiplies, field order matters: two records with their driverId and applicationId values
    // swapped generally hash differently.
    int hashCode = 16777619;
    hashCode = (hashCode ^ this.versionId.hashCode()) * -2128831035;
    hashCode = (hashCode ^ this.dataType.hashCode()) * -2128831035;
    hashCode = (hashCode ^ this.driverId.hashCode()) * -2128831035;
    hashCode = (hashCode ^ this.payload.hashCode()) * -2128831035;
    hashCode = (hashCode ^ (this.dataVersionId == null ? 0 : this.dataVersionId.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.clientType == null ? 0 : this.clientType.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.applicationId == null ? 0 : this.applicationId.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.userId == null ? 0 : this.userId.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.payloadSensedFrequency == null ? 0 : this.payloadSensedFrequency.hashCode())) * -2128831035;
    return hashCode;
  }

  @Override
  public String toString() {
    // Labels the struct Data, the same name the adapter writes, and prints null for any unset
    // optional field.
    return "Data{"
        + "versionId=" + versionId + ", "
        + "dataType=" + dataType + ", "
        + "driverId=" + driverId + ", "
        + "payload=" + payload + ", "
        + "dataVersionId=" + dataVersionId + ", "
        + "clientType=" + clientType + ", "
        + "applicationId=" + applicationId + ", "
        + "userId=" + userId + ", "
        + "payloadSensedFrequency=" + payloadSensedFrequency
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Collects values for one record. Required fields are set only through the null-checking
   * setters, while optional fields are public and assigned directly, including by the adapter.
   */
  public static final class DataRecordBuilder implements StructBuilder<DataRecord> {
    private Short versionId;

    private DataType dataType;

    private String driverId;

    private ByteString payload;

    public Short dataVersionId;

    public Platform clientType;

    public String applicationId;

    public String userId;

    public Double payloadSensedFrequency;

    @Override
    public DataRecord build() {
      return buildRecord();
    }

    public DataRecordBuilder setVersionId(@NonNull Short versionId) {
      // Failing here with a NullPointerException reports the null where it was supplied, rather
      // than later in buildRecord.
      Objects.requireNonNull(versionId, "Required field 'versionId' cannot be null");
      this.versionId = versionId;
      return this;
    }

    public DataRecordBuilder setDataType(@NonNull DataType dataType) {
      Objects.requireNonNull(dataType, "Required field 'dataType' cannot be null");
      this.dataType = dataType;
      return this;
    }

    public DataRecordBuilder setDriverId(@NonNull String driverId) {
      Objects.requireNonNull(driverId, "Required field 'driverId' cannot be null");
      this.driverId = driverId;
      return this;
    }

    public DataRecordBuilder setPayload(@NonNull ByteString payload) {
      Objects.requireNonNull(payload, "Required field 'payload' cannot be null");
      this.payload = payload;
      return this;
    }

    /**
     * Checks the required fields in declaration order and throws IllegalStateException naming the
     * first one missing. For a builder with only dataType set, the message names versionId. The
     * builder is not cleared afterwards.
     */
    public DataRecord buildRecord() {
      if (this.versionId == null) {
        throw new IllegalStateException("Required field 'versionId' is missing");
      }
      else if (this.dataType == null) {
        throw new IllegalStateException("Required field 'dataType' is missing");
      }
      else if (this.driverId == null) {
        throw new IllegalStateException("Required field 'driverId' is missing");
      }
      else if (this.payload == null) {
        throw new IllegalStateException("Required field 'payload' is missing");
      }
      return new DataRecord(this);
    }

    @Override
    public void reset() {
      // Clears every field, optional ones included, so a reused builder carries nothing over from
      // the previous record.
      this.versionId = null;
      this.dataType = null;
      this.driverId = null;
      this.payload = null;
      this.dataVersionId = null;
      this.clientType = null;
      this.applicationId = null;
      this.userId = null;
      this.payloadSensedFrequency = null;
    }
  }

  static final class DataRecordAdapter implements Adapter<DataRecord, DataRecordBuilder> {
    private DataRecordAdapter() {
    }

    @Override
    public DataRecord read(Protocol protocol, DataRecordBuilder builder) throws IOException {
      // Reads into the caller's builder without resetting it, so a value already in it survives
      // unless the stream overwrites it. Call reset first when reusing a builder.
      return readFields(protocol, builder);
    }

    @Override
    public DataRecord read(Protocol protocol) throws IOException {
      DataRecordBuilder builder = new DataRecordBuilder();
      return readFields(protocol, builder);
    }

    @Override
    public void write(Protocol protocol, DataRecord struct) throws IOException {
      // Writes the four required fields unconditionally, in id order 1 to 4, then each optional
      // field only when it is non-null, so an absent optional field takes no bytes on the wire.
      protocol.writeStructBegin("Data");
      protocol.writeFieldBegin("versionId", 1, TType.I16);
      protocol.writeI16(struct.versionId);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("dataType", 2, TType.I32);
      // Enums travel as their integer value, which readFields maps back through
      // DataType.fromValue.
      protocol.writeI32(struct.dataType.value);
      protocol.writeFieldEnd();
      protocol.writeFieldBegin("driverId", 3, TType.STRING);
      protocol.writeString(struct.driverId);
      protocol.writeFieldEnd();
      // The payload uses the STRING type id but is written as raw binary, and readFields reads it
      // back with readBinary.
      protocol.writeFieldBegin("payload", 4, TType.STRING);
      protocol.writeBinary(struct.payload);
      protocol.writeFieldEnd();
      if (struct.dataVersionId != null) {
        protocol.writeFieldBegin("dataVersionId", 5, TType.I16);
        protocol.writeI16(struct.dataVersionId);
        protocol.writeFieldEnd();
      }
      if (struct.clientType != null) {
        protocol.writeFieldBegin("clientType", 6, TType.I32);
        protocol.writeI32(struct.clientType.value);
        protocol.writeFieldEnd();
      }
      if (struct.applicationId != null) {
        protocol.writeFieldBegin("applicationId", 7, TType.STRING);
        protocol.writeString(struct.applicationId);
        protocol.writeFieldEnd();
      }
      if (struct.userId != null) {
        protocol.writeFieldBegin("userId", 8, TType.STRING);
        protocol.writeString(struct.userId);
        protocol.writeFieldEnd();
      }
      if (struct.payloadSensedFrequency != null) {
        protocol.writeFieldBegin("payloadSensedFrequency", 9, TType.DOUBLE);
        protocol.writeDouble(struct.payloadSensedFrequency);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the field list; readFields needs it to leave its loop.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    /**
     * Loops over field headers until the STOP marker, dispatching on field id. A known id with an
     * unexpected type, and any unknown id, is skipped, so input from a different schema version
     * can still be read. A repeated id keeps the last value. Required fields are checked only at
     * the end, in buildRecord, so a stream lacking driverId throws IllegalStateException after the
     * whole struct has been consumed.
     */
    private DataRecord readFields(Protocol protocol, DataRecordBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
          {
            if (field.typeId == TType.I16) {
              builder.setVersionId(protocol.readI16());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 2:
          {
            if (field.typeId == TType.I32) {
              builder.setDataType(DataType.fromValue(protocol.readI32()));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 3:
          {
            if (field.typeId == TType.STRING) {
              builder.setDriverId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 4:
          {
            if (field.typeId == TType.STRING) {
              builder.setPayload(protocol.readBinary());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 5:
          {
            if (field.typeId == TType.I16) {
              builder.dataVersionId = protocol.readI16();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 6:
          {
            if (field.typeId == TType.I32) {
              builder.clientType = Platform.fromValue(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 7:
          {
            if (field.typeId == TType.STRING) {
              builder.applicationId = protocol.readString();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 8:
          {
            if (field.typeId == TType.STRING) {
              builder.userId = protocol.readString();
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }

          case 9:
          {
            if (field.typeId == TType.DOUBLE) {
              builder.payloadSensedFrequency = protocol.readDouble();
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
        // Each field, read or skipped, is closed before the next header is read.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.buildRecord();
    }
  }
}
