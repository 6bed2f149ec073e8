/*
 * Holds two optional on/off settings for near-accident handling as an immutable Thrift struct,
 * built from AccidentConfigBuilder and serialized through the shared ADAPTER. Reading starts from
 * a builder whose fields default to true, fills in whichever boolean fields the input carries,
 * then builds; writing emits only non-null fields. So a struct with a null field, written and read
 * back with a fresh builder, comes back with true in that field. equals and hashCode use both
 * fields, treating null as equal only to null.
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

public final class AccidentConfig implements Struct {
    /**
     * One stateless adapter serves every instance; write delegates to it.
     */
    public static final Adapter<AccidentConfig, AccidentConfigBuilder> ADAPTER = new AccidentConfigAdapter();

    @Nullable
    public final Boolean saveNearAccident;

    @Nullable
    public final Boolean uploadRawDataOnHighImpulseNearAccident;

    private AccidentConfig(AccidentConfigBuilder builder) {
        this.saveNearAccident = builder.saveNearAccident;
        this.uploadRawDataOnHighImpulseNearAccident = builder.uploadRawDataOnHighImpulseNearAccident;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof AccidentConfig)) return false;
        AccidentConfig that = (AccidentConfig) other;
        // Each field matches when both are null or when equals agrees, so null and false count as
        // different.
        return (this.saveNearAccident == that.saveNearAccident || (this.saveNearAccident != null && this.saveNearAccident.equals(that.saveNearAccident)))
                && (this.uploadRawDataOnHighImpulseNearAccident == that.uploadRawDataOnHighImpulseNearAccident || (this.uploadRawDataOnHighImpulseNearAccident != null && this.uploadRawDataOnHighImpulseNearAccident.equals(that.uploadRawDataOnHighImpulseNearAccident)));
    }

    @Override
    public int hashCode() {
        // Folds each field's hash into the running value by XOR then multiplication, with null
        // adding 0 before the multiply, so swapping the two field values changes the result.
        int hashCode = 16777619;
        hashCode ^= (this.saveNearAccident == null) ? 0 : this.saveNearAccident.hashCode();
        hashCode *= 0x811c9dc5;
        hashCode ^= (this.uploadRawDataOnHighImpulseNearAccident == null) ? 0 : this.uploadRawDataOnHighImpulseNearAccident.hashCode();
        hashCode *= 0x811c9dc5;
        return hashCode;
    }

    @Override
    public String toString() {
        return "AccidentConfig{"
                + "save_near_accident=" + this.saveNearAccident
                + ", upload_raw_data_on_high_impulse_near_accident=" + this.uploadRawDataOnHighImpulseNearAccident
                + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    private static final class AccidentConfigAdapter implements Adapter<AccidentConfig, AccidentConfigBuilder> {
        @Override
        public AccidentConfig read(Protocol protocol) throws IOException {
            AccidentConfigBuilder builder = new AccidentConfigBuilder();
            return readFields(protocol, builder);
        }

        @Override
        public AccidentConfig read(Protocol protocol, AccidentConfigBuilder builder) throws IOException {
            return readFields(protocol, builder);
        }

        /**
         * Consumes fields until the STOP marker. Fields 1 and 2 are taken only when typed BOOL; a
         * wrong type or an unknown id is skipped, so unexpected input is passed over instead of
         * failing. Fields that never appear keep the builder's value, so an empty struct read with
         * a fresh builder gives true, true.
         */
        private AccidentConfig readFields(Protocol protocol, AccidentConfigBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.BOOL) {
                            builder.saveNearAccident = protocol.readBool();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.BOOL) {
                            builder.uploadRawDataOnHighImpulseNearAccident = protocol.readBool();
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
        public void write(Protocol protocol, AccidentConfig struct) throws IOException {
            protocol.writeStructBegin("AccidentConfig");
            // A null field is left out entirely rather than written as false.
            if (struct.saveNearAccident != null) {
                protocol.writeFieldBegin("save_near_accident", 1, TType.BOOL);
                protocol.writeBool(struct.saveNearAccident);
                protocol.writeFieldEnd();
            }
            if (struct.uploadRawDataOnHighImpulseNearAccident != null) {
                protocol.writeFieldBegin("upload_raw_data_on_high_impulse_near_accident", 2, TType.BOOL);
                protocol.writeBool(struct.uploadRawDataOnHighImpulseNearAccident);
                protocol.writeFieldEnd();
            }
            // The stop marker ends the field list and is what readFields looks for to leave its
            // loop.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    public static final class AccidentConfigBuilder implements StructBuilder<AccidentConfig> {
        /**
         * Defaults to true, so a field never set builds as true, not null.
         */
        @Nullable
        Boolean saveNearAccident = true;

        @Nullable
        Boolean uploadRawDataOnHighImpulseNearAccident = true;

        @Override
        public void reset() {
            // Restores both fields to true, the same as a newly made builder.
            this.uploadRawDataOnHighImpulseNearAccident = (this.saveNearAccident = Boolean.valueOf(true));
        }

        @Override
        public AccidentConfig build() {
            return buildConfig();
        }

        public AccidentConfig buildConfig() {
            return new AccidentConfig(this);
        }
    }
}
