/*
 * Holds an immutable top-level configuration record of eleven optional fields and converts it to
 * and from a Thrift protocol stream. Eight fields are nested config structs, two are strings and
 * one is an integer. Values are gathered in the mutable SdkConfigBuilder, frozen by toSdkConfig,
 * and then serialized or parsed by the nested SdkConfigAdapter, which is exposed as ADAPTER.
 * Writing emits each non-null field under a fixed numeric id. Reading walks the stream field by
 * field and fills the builder only when both the id and the type id match. Nested config fields
 * are handed to the ADAPTER of their own type.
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
 * Every field may be null, meaning it was absent on the wire or never set on the builder, and
 * equals, hashCode and write each treat null as a distinct value.
 */
public final class SdkConfig implements Struct {
    @Nullable
    public final String sdkKey;
    @Nullable
    public final TripDetectionSdkConfig tripDetection;
    @Nullable
    public final EventDetectionSdkConfig eventDetection;
    @Nullable
    public final UploadSdkConfig upload;
    @Nullable
    public final MiscSdkConfig misc;
    @Nullable
    public final String experimentId;
    @Nullable
    public final Integer schemaVersion;
    @Nullable
    public final SdkLogConfig sdkLogConfig;
    @Nullable
    public final DatastoreConfig datastoreConfig;
    @Nullable
    public final AutoStartConfig autoStartConfig;
    @Nullable
    public final TelematicsConfig telematicsConfig;

    /**
     * A single adapter with no state of its own is shared by all instances; write(Protocol)
     * delegates to it, and callers parse with ADAPTER.read.
     */
    public static final Adapter<SdkConfig, SdkConfigBuilder> ADAPTER = new SdkConfigAdapter();

    /**
     * Private, so instances come only from the builder. Each field is copied by reference, so
     * reassigning a builder field later does not change an already built config, though any nested
     * objects are shared between the two.
     */
    private SdkConfig(SdkConfigBuilder builder) {
        this.sdkKey = builder.sdkKey;
        this.tripDetection = builder.tripDetection;
        this.eventDetection = builder.eventDetection;
        this.upload = builder.upload;
        this.misc = builder.misc;
        this.experimentId = builder.experimentId;
        this.schemaVersion = builder.schemaVersion;
        this.sdkLogConfig = builder.sdkLogConfig;
        this.datastoreConfig = builder.datastoreConfig;
        this.autoStartConfig = builder.autoStartConfig;
        this.telematicsConfig = builder.telematicsConfig;
    }

    @Override
    @SuppressWarnings("StringEquality")
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof SdkConfig)) {
            return false;
        }

        SdkConfig other = (SdkConfig) obj;
        // A field matches when both references are identical, which covers both being null, or
        // when this side is non-null and equals the other. If this side is null and the other is
        // not, the field differs. The class is final, so the instanceof test acts as an exact
        // class check.
        return (this.sdkKey == other.sdkKey || (this.sdkKey != null && this.sdkKey.equals(other.sdkKey)))
            && (this.tripDetection == other.tripDetection || (this.tripDetection != null && this.tripDetection.equals(other.tripDetection)))
            && (this.eventDetection == other.eventDetection || (this.eventDetection != null && this.eventDetection.equals(other.eventDetection)))
            && (this.upload == other.upload || (this.upload != null && this.upload.equals(other.upload)))
            && (this.misc == other.misc || (this.misc != null && this.misc.equals(other.misc)))
            && (this.experimentId == other.experimentId || (this.experimentId != null && this.experimentId.equals(other.experimentId)))
            && (this.schemaVersion == other.schemaVersion || (this.schemaVersion != null && this.schemaVersion.equals(other.schemaVersion)))
            && (this.sdkLogConfig == other.sdkLogConfig || (this.sdkLogConfig != null && this.sdkLogConfig.equals(other.sdkLogConfig)))
            && (this.datastoreConfig == other.datastoreConfig || (this.datastoreConfig != null && this.datastoreConfig.equals(other.datastoreConfig)))
            && (this.autoStartConfig == other.autoStartConfig || (this.autoStartConfig != null && this.autoStartConfig.equals(other.autoStartConfig)))
            && (this.telematicsConfig == other.telematicsConfig || (this.telematicsConfig != null && this.telematicsConfig.equals(other.telematicsConfig)));
    }

    @Override
    public int hashCode() {
        // Each field is folded into the running value by XOR and then multiplied by a fixed
        // constant, in declaration order, so moving a value to a different field usually changes
        // the result. A null field XORs in 0, but the multiplication still runs, so later fields
        // keep their positions. Both this method and equals consult the same eleven fields, so
        // configs that are equal hash alike.
        int hashCode = 16777619;
        hashCode = (hashCode ^ (sdkKey == null ? 0 : sdkKey.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (tripDetection == null ? 0 : tripDetection.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (eventDetection == null ? 0 : eventDetection.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (upload == null ? 0 : upload.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (misc == null ? 0 : misc.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (experimentId == null ? 0 : experimentId.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (schemaVersion == null ? 0 : schemaVersion.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (sdkLogConfig == null ? 0 : sdkLogConfig.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (datastoreConfig == null ? 0 : datastoreConfig.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (autoStartConfig == null ? 0 : autoStartConfig.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (telematicsConfig == null ? 0 : telematicsConfig.hashCode())) * -2128831035;
        return hashCode;
    }

    @Override
    public String toString() {
        // Uses the snake_case wire names rather than the Java field names; null fields print as
        // "null" and nested structs print through their own toString.
        return "SdkConfig{"
             + "sdk_key=" + sdkKey
             + ", trip_detection=" + tripDetection
             + ", event_detection=" + eventDetection
             + ", upload=" + upload
             + ", misc=" + misc
             + ", experiment_id=" + experimentId
             + ", schema_version=" + schemaVersion
             + ", sdk_log_config=" + sdkLogConfig
             + ", datastore_config=" + datastoreConfig
             + ", auto_start_config=" + autoStartConfig
             + ", telematics_config=" + telematicsConfig
             + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    /**
     * Its fields are package-visible so readStruct can fill them directly. No field is required,
     * so toSdkConfig never rejects a builder, and an untouched builder yields a config with every
     * field null.
     */
    public static final class SdkConfigBuilder implements StructBuilder<SdkConfig> {
        @Nullable
        String sdkKey;
        @Nullable
        TripDetectionSdkConfig tripDetection;
        @Nullable
        EventDetectionSdkConfig eventDetection;
        @Nullable
        UploadSdkConfig upload;
        @Nullable
        MiscSdkConfig misc;
        @Nullable
        String experimentId;
        @Nullable
        Integer schemaVersion;
        @Nullable
        SdkLogConfig sdkLogConfig;
        @Nullable
        DatastoreConfig datastoreConfig;
        @Nullable
        AutoStartConfig autoStartConfig;
        @Nullable
        TelematicsConfig telematicsConfig;
        
        public SdkConfigBuilder() {}

        /**
         * Clears every field back to null, the same state as a fresh builder, so a single builder
         * can be reused across calls to read(protocol, builder).
         */
        @Override
        public void reset() {
            sdkKey = null;
            tripDetection = null;
            eventDetection = null;
            upload = null;
            misc = null;
            experimentId = null;
            schemaVersion = null;
            sdkLogConfig = null;
            datastoreConfig = null;
            autoStartConfig = null;
            telematicsConfig = null;
        }

        /**
         * The builder is not cleared, so building twice returns two distinct instances that are
         * equal under equals.
         */
        public SdkConfig toSdkConfig() {
            return new SdkConfig(this);
        }

        @Override
        public SdkConfig build() {
            return toSdkConfig();
        }
    }

    /**
     * Holds no state; everything a single read needs lives in the builder handed to readStruct.
     */
    static final class SdkConfigAdapter implements Adapter<SdkConfig, SdkConfigBuilder> {
        @Override
        public SdkConfig read(Protocol protocol) throws IOException {
            // With a fresh builder, any field missing from the stream stays null in the result.
            return readStruct(protocol, new SdkConfigBuilder());
        }

        @Override
        public SdkConfig read(Protocol protocol, SdkConfigBuilder builder) throws IOException {
            // With a caller-supplied builder, fields missing from the stream keep whatever the
            // builder already held, while fields present in the stream overwrite it. Call reset
            // first to get a read that starts from nothing.
            return readStruct(protocol, builder);
        }

        @Override
        public void write(Protocol protocol, SdkConfig struct) throws IOException {
            // Only non-null fields are written, each with its own id. The types must match the
            // checks in readStruct or the reader will skip the field.
            protocol.writeStructBegin("SdkConfig");
            // The field ids 1 to 11 used here must stay in step with the case labels in
            // readStruct; renumbering only one side sends that field to the default branch, which
            // skips it.
            if (struct.sdkKey != null) {
                protocol.writeFieldBegin("sdk_key", 1, TType.STRING);
                protocol.writeString(struct.sdkKey);
                protocol.writeFieldEnd();
            }
            if (struct.tripDetection != null) {
                protocol.writeFieldBegin("trip_detection", 2, TType.STRUCT);
                TripDetectionSdkConfig.ADAPTER.write(protocol, struct.tripDetection);
                protocol.writeFieldEnd();
            }
            if (struct.eventDetection != null) {
                protocol.writeFieldBegin("event_detection", 3, TType.STRUCT);
                EventDetectionSdkConfig.ADAPTER.write(protocol, struct.eventDetection);
                protocol.writeFieldEnd();
            }
            if (struct.upload != null) {
                protocol.writeFieldBegin("upload", 4, TType.STRUCT);
                UploadSdkConfig.ADAPTER.write(protocol, struct.upload);
                protocol.writeFieldEnd();
            }
            if (struct.misc != null) {
                protocol.writeFieldBegin("misc", 5, TType.STRUCT);
                MiscSdkConfig.ADAPTER.write(protocol, struct.misc);
                protocol.writeFieldEnd();
            }
            if (struct.experimentId != null) {
                protocol.writeFieldBegin("experiment_id", 6, TType.STRING);
                protocol.writeString(struct.experimentId);
                protocol.writeFieldEnd();
            }
            if (struct.schemaVersion != null) {
                // Auto-unboxed to int for writeI32; the null check just above is what keeps the
                // unboxing from throwing.
                protocol.writeFieldBegin("schema_version", 7, TType.I32);
                protocol.writeI32(struct.schemaVersion);
                protocol.writeFieldEnd();
            }
            if (struct.sdkLogConfig != null) {
                protocol.writeFieldBegin("sdk_log_config", 8, TType.STRUCT);
                SdkLogConfig.ADAPTER.write(protocol, struct.sdkLogConfig);
                protocol.writeFieldEnd();
            }
            if (struct.datastoreConfig != null) {
                protocol.writeFieldBegin("datastore_config", 9, TType.STRUCT);
                DatastoreConfig.ADAPTER.write(protocol, struct.datastoreConfig);
                protocol.writeFieldEnd();
            }
            if (struct.autoStartConfig != null) {
                protocol.writeFieldBegin("auto_start_config", 10, TType.STRUCT);
                AutoStartConfig.ADAPTER.write(protocol, struct.autoStartConfig);
                protocol.writeFieldEnd();
            }
            if (struct.telematicsConfig != null) {
                protocol.writeFieldBegin("telematics_config", 11, TType.STRUCT);
                TelematicsConfig.ADAPTER.write(protocol, struct.telematicsConfig);
                protocol.writeFieldEnd();
            }
            // The stop marker closes the field list; readStruct's loop ends only when it reads a
            // stop type id.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        /**
         * Loops over fields until a stop type id and dispatches on the field id. Each case accepts
         * a value only if its type id is the one write uses for that field; otherwise
         * ProtocolUtil.skip consumes the value, so the next readFieldBegin lands on a field
         * header. When the same id appears twice, the later value overwrites the earlier one in
         * the builder. Ids with no case are skipped, so a stream carrying ids beyond 11 still
         * parses.
         */
        private static SdkConfig readStruct(Protocol protocol, SdkConfigBuilder builder) throws IOException {
            protocol.readStructBegin();

            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }

                switch (field.fieldId) {
                    case 1: {
                        if (field.typeId == TType.STRING) {
                            final String value = protocol.readString();
                            builder.sdkKey = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 2: {
                        if (field.typeId == TType.STRUCT) {
                            // Nested structs are parsed by their own adapter with a fresh builder
                            // and stored whole; any exception from that read leaves this method
                            // without building a result.
                            final TripDetectionSdkConfig value = TripDetectionSdkConfig.ADAPTER.read(protocol);
                            builder.tripDetection = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 3: {
                        if (field.typeId == TType.STRUCT) {
                            final EventDetectionSdkConfig value = EventDetectionSdkConfig.ADAPTER.read(protocol);
                            builder.eventDetection = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 4: {
                        if (field.typeId == TType.STRUCT) {
                            final UploadSdkConfig value = UploadSdkConfig.ADAPTER.read(protocol);
                            builder.upload = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 5: {
                        if (field.typeId == TType.STRUCT) {
                            final MiscSdkConfig value = MiscSdkConfig.ADAPTER.read(protocol);
                            builder.misc = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 6: {
                        if (field.typeId == TType.STRING) {
                            final String value = protocol.readString();
                            builder.experimentId = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 7: {
                        if (field.typeId == TType.I32) {
                            // Read as a primitive and boxed into the Integer field, so a present
                            // field never ends up null.
                            final int value = protocol.readI32();
                            builder.schemaVersion = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 8: {
                        if (field.typeId == TType.STRUCT) {
                            final SdkLogConfig value = SdkLogConfig.ADAPTER.read(protocol);
                            builder.sdkLogConfig = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 9: {
                        if (field.typeId == TType.STRUCT) {
                            final DatastoreConfig value = DatastoreConfig.ADAPTER.read(protocol);
                            builder.datastoreConfig = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 10: {
                        if (field.typeId == TType.STRUCT) {
                            final AutoStartConfig value = AutoStartConfig.ADAPTER.read(protocol);
                            builder.autoStartConfig = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 11: {
                        if (field.typeId == TType.STRUCT) {
                            builder.telematicsConfig = TelematicsConfig.ADAPTER.read(protocol);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    default: {
                        // Ids with no case are skipped according to their type, so reading resumes
                        // at the next field header.
                        ProtocolUtil.skip(protocol, field.typeId);
                    }
                }

                // Runs after every field, whether it was matched or skipped, pairing with the
                // readFieldBegin at the top of the loop.
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();

            // No required-field check is made, so an empty struct on the wire yields a config
            // whose fields are all null.
            return builder.toSdkConfig();
        }
    }
}
