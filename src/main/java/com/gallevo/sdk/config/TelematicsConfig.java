/*
 * Decodes and encodes the telematics settings, a struct with one optional boolean field, id 1,
 * through the shared ADAPTER. Read fills the builder with what it finds, and build copies that
 * into an immutable instance. A null audioRecording means the field was absent, and write then
 * leaves it out.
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
 * Thrift struct of the telematics settings (SdkConfig.telematicsConfig).
 */
public final class TelematicsConfig implements Struct {
    public static final Adapter<TelematicsConfig, TelematicsConfigBuilder> ADAPTER = new TelematicsConfigAdapter();

    @Nullable
    public final Boolean audioRecording;

    private TelematicsConfig(TelematicsConfigBuilder builder) {
        this.audioRecording = builder.audioRecording;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TelematicsConfig)) return false;
        TelematicsConfig that = (TelematicsConfig) other;
        // True when both are the same reference or both null, otherwise by Boolean.equals, so null
        // and FALSE are not equal.
        return this.audioRecording == that.audioRecording || (this.audioRecording != null && this.audioRecording.equals(that.audioRecording));
    }

    @Override
    public int hashCode() {
        int hashCode = 16777619;
        // Starts from 16777619, xors in the field's hash (0 for null), then multiplies by
        // 0x811c9dc5. The multiply wraps on int overflow.
        hashCode ^= (this.audioRecording == null) ? 0 : this.audioRecording.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "TelematicsConfig{audio_recording=" + this.audioRecording + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class TelematicsConfigAdapter implements Adapter<TelematicsConfig, TelematicsConfigBuilder> {
        @Override
        public TelematicsConfig read(Protocol protocol) throws IOException {
            return read(protocol, new TelematicsConfigBuilder());
        }

        @Override
        public TelematicsConfig read(Protocol protocol, TelematicsConfigBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                // Only field 1 typed BOOL is kept. An unknown id, or id 1 with another type, is
                // skipped, so encodings with more fields still decode.
                if (field.fieldId == 1 && field.typeId == TType.BOOL) {
                    builder.audioRecording = protocol.readBool();
                } else {
                    ProtocolUtil.skip(protocol, field.typeId);
                }
                // Called after skipped fields too, so each readFieldBegin is paired with an end.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, TelematicsConfig struct) throws IOException {
            protocol.writeStructBegin("TelematicsConfig");
            // Writing nothing for null keeps an unset value apart from false on the next read.
            if (struct.audioRecording != null) {
                protocol.writeFieldBegin("audio_recording", 1, TType.BOOL);
                protocol.writeBool(struct.audioRecording);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    public static final class TelematicsConfigBuilder implements StructBuilder<TelematicsConfig> {
        @Nullable
        Boolean audioRecording;

        @Override
        public void reset() {
            // Clearing back to null keeps a reused builder from carrying the previous value into
            // the next read.
            this.audioRecording = null;
        }

        @Override
        public TelematicsConfig build() {
            return new TelematicsConfig(this);
        }
    }
}
