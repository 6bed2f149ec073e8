/*
 * Holds two string-keyed maps, one of EnabledEventDetector values and one of AccidentConfig
 * values, as an immutable struct read and written through a Thrifty Protocol. The nested adapter
 * fills a Builder from the input, build wraps the maps as unmodifiable views, and write emits each
 * non-null map under its field id before the stop marker. Neither field has a default, so a
 * missing field stays null.
 */
package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class V3Config implements Struct {
  public static final Adapter<V3Config, Builder> ADAPTER = new V3ConfigAdapter();

  @Nullable public final Map<String, EnabledEventDetector> enabledDetectorsMap;

  @Nullable public final Map<String, AccidentConfig> accidentConfigMap;

  /**
   * The maps are wrapped without copying: the struct's maps are read-only views of the builder's
   * maps, which reset replaces with null rather than clearing.
   */
  private V3Config(Builder builder) {
    this.enabledDetectorsMap =
        builder.enabledDetectorsMap == null
            ? null
            : Collections.unmodifiableMap(builder.enabledDetectorsMap);
    this.accidentConfigMap =
        builder.accidentConfigMap == null
            ? null
            : Collections.unmodifiableMap(builder.accidentConfigMap);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    if (!(o instanceof V3Config)) return false;
    V3Config other = (V3Config) o;
    // Each map matches when both are the same reference, which covers both being null, or when
    // this one is non-null and the maps hold equal entries, regardless of order.
    return (this.enabledDetectorsMap == other.enabledDetectorsMap
            || (this.enabledDetectorsMap != null
                && this.enabledDetectorsMap.equals(other.enabledDetectorsMap)))
        && (this.accidentConfigMap == other.accidentConfigMap
            || (this.accidentConfigMap != null
                && this.accidentConfigMap.equals(other.accidentConfigMap)));
  }

  @Override
  public int hashCode() {
    // Same scheme as UploadSdkConfig: XOR in each map's hash, 0 when null, then multiply by the
    // constant, with int overflow wrapping; the first map's hash is multiplied twice, so which map
    // holds which entries affects the result.
    int hashCode = 16777619;
    hashCode ^= (this.enabledDetectorsMap == null ? 0 : this.enabledDetectorsMap.hashCode());
    hashCode *= 0x811C9DC5;
    hashCode ^= (this.accidentConfigMap == null ? 0 : this.accidentConfigMap.hashCode());
    hashCode *= 0x811C9DC5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "V3Config{"
        + "enabled_detectors_map=" + enabledDetectorsMap
        + ", accident_config_map=" + accidentConfigMap
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * There are no defaults: a new or reset builder has both maps null, so calling build right away
   * gives a struct whose write emits only the stop marker.
   */
  public static final class Builder implements StructBuilder<V3Config> {
    Map<String, EnabledEventDetector> enabledDetectorsMap;

    Map<String, AccidentConfig> accidentConfigMap;

    public Builder() {
    }

    @Override
    public void reset() {
      this.enabledDetectorsMap = null;
      this.accidentConfigMap = null;
    }

    @Override
    public V3Config build() {
      return new V3Config(this);
    }
  }

  static final class V3ConfigAdapter implements Adapter<V3Config, Builder> {
    @Override
    public V3Config read(Protocol protocol, Builder builder) throws IOException {
      // Reads fields until STOP; ids 1 and 2 with MAP type are decoded, and anything else is
      // skipped so the stream stays aligned. Each map is built fresh and sized from the wire
      // count.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) { break; }
        switch (field.fieldId) {
          case 1: {
            if (field.typeId == TType.MAP) {
              MapMetadata metadata = protocol.readMapBegin();
              Map<String, EnabledEventDetector> enabledDetectorsMap = new HashMap<>(metadata.size);
              for (int i = 0; i < metadata.size; i++) {
                // A repeated key overwrites the earlier entry, so the map can hold fewer entries
                // than the wire count; for example, keys a, b, a give two entries, with the second
                // a's value.
                String key = protocol.readString();
                EnabledEventDetector value = EnabledEventDetector.ADAPTER.read(protocol);
                enabledDetectorsMap.put(key, value);
              }
              protocol.readMapEnd();
              builder.enabledDetectorsMap = enabledDetectorsMap;
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 2: {
            if (field.typeId == TType.MAP) {
              MapMetadata metadata = protocol.readMapBegin();
              Map<String, AccidentConfig> accidentConfigMap = new HashMap<>(metadata.size);
              for (int i = 0; i < metadata.size; i++) {
                String key = protocol.readString();
                AccidentConfig value = AccidentConfig.ADAPTER.read(protocol);
                accidentConfigMap.put(key, value);
              }
              protocol.readMapEnd();
              builder.accidentConfigMap = accidentConfigMap;
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          default: {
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
    public V3Config read(Protocol protocol) throws IOException {
      // A fresh Builder means omitted maps come back null; the two-argument form keeps what a
      // passed builder already holds.
      return read(protocol, new Builder());
    }

    @Override
    public void write(Protocol protocol, V3Config struct) throws IOException {
      // Only non-null maps are written; each header gives STRING keys, STRUCT values and the size,
      // and entries follow the map's iteration order.
      protocol.writeStructBegin("V3Config");
      if (struct.enabledDetectorsMap != null) {
        protocol.writeFieldBegin("enabled_detectors_map", 1, TType.MAP);
        protocol.writeMapBegin(TType.STRING, TType.STRUCT, struct.enabledDetectorsMap.size());
        for (Map.Entry<String, EnabledEventDetector> entry : struct.enabledDetectorsMap.entrySet()) {
          protocol.writeString(entry.getKey());
          EnabledEventDetector.ADAPTER.write(protocol, entry.getValue());
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      if (struct.accidentConfigMap != null) {
        protocol.writeFieldBegin("accident_config_map", 2, TType.MAP);
        protocol.writeMapBegin(TType.STRING, TType.STRUCT, struct.accidentConfigMap.size());
        for (Map.Entry<String, AccidentConfig> entry : struct.accidentConfigMap.entrySet()) {
          protocol.writeString(entry.getKey());
          AccidentConfig.ADAPTER.write(protocol, entry.getValue());
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }
}
