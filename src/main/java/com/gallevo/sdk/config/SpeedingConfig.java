/*
 * Holds one optional flag, usePostedSpeedLimit, as an immutable Thrift struct that is serialized
 * through a Thrifty protocol. Instances are made only through SpeedingConfigBuilder, whose
 * constructor seeds the flag with FALSE. The nested adapter reads fields from a protocol into a
 * builder and then calls create(), and it also writes them back out. write(Protocol) on the
 * instance just hands itself to the shared ADAPTER, so all wire-format logic lives in the adapter.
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
 * Configuration for speeding
 */
public final class SpeedingConfig implements Struct {
  /**
   * The adapter has no fields, so one shared instance serves every read and write.
   */
  public static final Adapter<SpeedingConfig, SpeedingConfigBuilder> ADAPTER = new SpeedingConfigAdapter();

  @Nullable
  public final Boolean usePostedSpeedLimit;

  private SpeedingConfig(SpeedingConfigBuilder builder) {
    this.usePostedSpeedLimit = builder.usePostedSpeedLimit;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof SpeedingConfig)) return false;
    SpeedingConfig that = (SpeedingConfig) other;
    // The reference check covers both the same-object and the both-null case. Otherwise a non-null
    // left side decides via Boolean.equals, and a null left side with a non-null right side is
    // unequal.
    return (this.usePostedSpeedLimit == that.usePostedSpeedLimit) || (this.usePostedSpeedLimit != null &&
            this.usePostedSpeedLimit.equals(that.usePostedSpeedLimit));
  }

  @Override
  public int hashCode() {
     // FNV-style combination of the field hashes
     int hashCode = 16777619;
     // A null flag contributes 0. The int multiplication on the next line wraps on overflow
     // without error.
     hashCode ^= (usePostedSpeedLimit == null) ? 0 : usePostedSpeedLimit.hashCode();
     hashCode *= 0x811c9dc5;
     return hashCode;
  }

  @Override
  public String toString() {
    return "SpeedingConfig" +
        "{use_posted_speed_limit=" + usePostedSpeedLimit +
        "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  static final class SpeedingConfigAdapter implements Adapter<SpeedingConfig, SpeedingConfigBuilder> {
    @Override
    public void write(Protocol protocol, SpeedingConfig struct) throws IOException {
      protocol.writeStructBegin("SpeedingConfig");
      // A null field is omitted entirely, so a reader sees no field 1 and keeps its builder's
      // value. For a fresh builder that value is FALSE rather than null.
      if (struct.usePostedSpeedLimit != null) {
        protocol.writeFieldBegin("use_posted_speed_limit", 1, TType.BOOL);
        protocol.writeBool(struct.usePostedSpeedLimit);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SpeedingConfig read(Protocol protocol) throws IOException {
      SpeedingConfigBuilder builder = new SpeedingConfigBuilder();
      return readFields(protocol, builder);
    }

    @Override
    public SpeedingConfig read(Protocol protocol, SpeedingConfigBuilder builder) throws IOException {
      return readFields(protocol, builder);
    }

    private static SpeedingConfig readFields(Protocol protocol, SpeedingConfigBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // STOP marks the end of the struct's fields, and it is the only way the loop ends short of
        // an IOException from the protocol.
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A field 1 with an unexpected type, for example I32, is skipped and the builder keeps
            // its previous value. Unknown field IDs are skipped in the default branch, so extra
            // fields from a sender do not break reading.
            if (field.typeId == TType.BOOL) {
              builder.usePostedSpeedLimit = protocol.readBool();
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

      return builder.create();
    }
  }

  public static final class SpeedingConfigBuilder implements StructBuilder<SpeedingConfig> {
    @Nullable
    Boolean usePostedSpeedLimit;

    public SpeedingConfigBuilder() {
      // Because of this default, a struct read from a stream without field 1 reports FALSE, not
      // null.
      this.usePostedSpeedLimit = Boolean.FALSE;
    }

    @Override
    public void reset() {
      this.usePostedSpeedLimit = Boolean.FALSE;
    }
    @Override
    public SpeedingConfig build() {
      return create();
    }

    public SpeedingConfig create() {
      return new SpeedingConfig(this);
    }
  }
}
