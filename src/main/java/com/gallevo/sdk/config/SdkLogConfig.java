/*
 * Holds an immutable logging configuration of two LogCategory fields, an UploadPolicy, an
 * UploadPreference and three numeric limits, and converts it to and from a Thrift protocol stream.
 * SdkLogConfigBuilder starts the UploadPolicy, the UploadPreference and the limits at default
 * values. A struct read from a stream that omits those fields therefore still carries the defaults
 * rather than null. SdkLogConfigAdapter, exposed as ADAPTER, writes each enum as its integer value
 * and maps integers back through that enum's fromValue on read, using field ids 1, 2 and 4 through
 * 8.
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

public final class SdkLogConfig implements Struct {
    @Nullable
    public final LogCategory saveLevel;
    @Nullable
    public final LogCategory uploadLevel;
    @Nullable
    public final UploadPolicy wifiStateCheck;
    @Nullable
    public final UploadPreference chargingStateCheck;
    /**
     * Kept as Short to match the 16-bit wire type, so values are limited to -32768 through 32767.
     */
    @Nullable
    public final Short maxRetentionDays;
    @Nullable
    public final Short maxRetentionFiles;
    @Nullable
    public final Integer maxDirectorySize;

    public static final Adapter<SdkLogConfig, SdkLogConfigBuilder> ADAPTER = new SdkLogConfigAdapter();

    private SdkLogConfig(SdkLogConfigBuilder builder) {
        this.saveLevel = builder.saveLevel;
        this.uploadLevel = builder.uploadLevel;
        this.wifiStateCheck = builder.wifiStateCheck;
        this.chargingStateCheck = builder.chargingStateCheck;
        this.maxRetentionDays = builder.maxRetentionDays;
        this.maxRetentionFiles = builder.maxRetentionFiles;
        this.maxDirectorySize = builder.maxDirectorySize;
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

        if (!(obj instanceof SdkLogConfig)) {
            return false;
        }

        SdkLogConfig other = (SdkLogConfig) obj;
        // All seven fields use the null-tolerant pattern: identical references, including two
        // nulls, match; otherwise the left side must be non-null and equal to the right.
        return (this.saveLevel == other.saveLevel || (this.saveLevel != null && this.saveLevel.equals(other.saveLevel)))
            && (this.uploadLevel == other.uploadLevel || (this.uploadLevel != null && this.uploadLevel.equals(other.uploadLevel)))
            && (this.wifiStateCheck == other.wifiStateCheck || (this.wifiStateCheck != null && this.wifiStateCheck.equals(other.wifiStateCheck)))
            && (this.chargingStateCheck == other.chargingStateCheck || (this.chargingStateCheck != null && this.chargingStateCheck.equals(other.chargingStateCheck)))
            && (this.maxRetentionDays == other.maxRetentionDays || (this.maxRetentionDays != null && this.maxRetentionDays.equals(other.maxRetentionDays)))
            && (this.maxRetentionFiles == other.maxRetentionFiles || (this.maxRetentionFiles != null && this.maxRetentionFiles.equals(other.maxRetentionFiles)))
            && (this.maxDirectorySize == other.maxDirectorySize || (this.maxDirectorySize != null && this.maxDirectorySize.equals(other.maxDirectorySize)));
    }

    @Override
    public int hashCode() {
        // The same XOR-then-multiply fold as the other structs, run over the seven fields in
        // declaration order, so configs equal under equals hash alike.
        int hashCode = 16777619;
        hashCode = (hashCode ^ (saveLevel == null ? 0 : saveLevel.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (uploadLevel == null ? 0 : uploadLevel.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (wifiStateCheck == null ? 0 : wifiStateCheck.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (chargingStateCheck == null ? 0 : chargingStateCheck.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (maxRetentionDays == null ? 0 : maxRetentionDays.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (maxRetentionFiles == null ? 0 : maxRetentionFiles.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (maxDirectorySize == null ? 0 : maxDirectorySize.hashCode())) * -2128831035;
        return hashCode;
    }

    @Override
    public String toString() {
        return "SdkLogConfig{"
             + "save_level=" + saveLevel
             + ", upload_level=" + uploadLevel
             + ", wifi_state_check=" + wifiStateCheck
             + ", charging_state_check=" + chargingStateCheck
             + ", max_retention_days=" + maxRetentionDays
             + ", max_retention_files=" + maxRetentionFiles
             + ", max_directory_size=" + maxDirectorySize
             + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    /**
     * Unlike the other builders in this package, five fields start with defaults, and readStruct
     * overwrites only the fields the stream actually carries.
     */
    public static final class SdkLogConfigBuilder implements StructBuilder<SdkLogConfig> {
        @Nullable
        public LogCategory saveLevel;
        @Nullable
        LogCategory uploadLevel;
        /**
         * This default stays in place whenever the stream has no usable field 4, and reset
         * restores it.
         */
        @Nullable
        UploadPolicy wifiStateCheck = UploadPolicy.Never;
        @Nullable
        UploadPreference chargingStateCheck = UploadPreference.Never;
        @Nullable
        Short maxRetentionDays = 30;
        @Nullable
        Short maxRetentionFiles = 1000;
        /**
         * 5 * 1024 * 1024 evaluates to 5,242,880, which fits comfortably in an int and in the I32
         * wire field.
         */
        @Nullable
        Integer maxDirectorySize = 5 * 1024 * 1024;

        public SdkLogConfigBuilder() {
        }

        @Override
        public void reset() {
            // Restores the same defaults as the field initializers rather than null, so a reset
            // builder and a fresh one build equal configs. The two LogCategory fields go back to
            // null because they have no default.
            saveLevel = null;
            uploadLevel = null;
            wifiStateCheck = UploadPolicy.Never;
            chargingStateCheck = UploadPreference.Never;
            maxRetentionDays = 30;
            maxRetentionFiles = 1000;
            maxDirectorySize = 5 * 1024 * 1024;
        }

        /**
         * No field is required, so this never throws.
         */
        public SdkLogConfig toSdkLogConfig() {
            return new SdkLogConfig(this);
        }

        @Override
        public SdkLogConfig build() {
            return toSdkLogConfig();
        }
    }

    static final class SdkLogConfigAdapter implements Adapter<SdkLogConfig, SdkLogConfigBuilder> {
        @Override
        public SdkLogConfig read(Protocol protocol) throws IOException {
            return readStruct(protocol, new SdkLogConfigBuilder());
        }

        @Override
        public SdkLogConfig read(Protocol protocol, SdkLogConfigBuilder builder) throws IOException {
            return readStruct(protocol, builder);
        }

        @Override
        public void write(Protocol protocol, SdkLogConfig struct) throws IOException {
            // Only null fields are left out, so the builder defaults are written back out
            // explicitly. Field id 3 is not used.
            protocol.writeStructBegin("SdkLogConfig");
            if (struct.saveLevel != null) {
                protocol.writeFieldBegin("save_level", 1, TType.I32);
                // Each enum goes on the wire as its integer value field, which readStruct turns
                // back into the enum through fromValue.
                protocol.writeI32(struct.saveLevel.value);
                protocol.writeFieldEnd();
            }
            if (struct.uploadLevel != null) {
                protocol.writeFieldBegin("upload_level", 2, TType.I32);
                protocol.writeI32(struct.uploadLevel.value);
                protocol.writeFieldEnd();
            }
            if (struct.wifiStateCheck != null) {
                protocol.writeFieldBegin("wifi_state_check", 4, TType.I32);
                protocol.writeI32(struct.wifiStateCheck.value);
                protocol.writeFieldEnd();
            }
            if (struct.chargingStateCheck != null) {
                protocol.writeFieldBegin("charging_state_check", 5, TType.I32);
                protocol.writeI32(struct.chargingStateCheck.value);
                protocol.writeFieldEnd();
            }
            if (struct.maxRetentionDays != null) {
                protocol.writeFieldBegin("max_retention_days", 6, TType.I16);
                // The Short is unboxed for writeI16, and the I16 type id here matches the check in
                // readStruct.
                protocol.writeI16(struct.maxRetentionDays);
                protocol.writeFieldEnd();
            }
            if (struct.maxRetentionFiles != null) {
                protocol.writeFieldBegin("max_retention_files", 7, TType.I16);
                protocol.writeI16(struct.maxRetentionFiles);
                protocol.writeFieldEnd();
            }
            if (struct.maxDirectorySize != null) {
                protocol.writeFieldBegin("max_directory_size", 8, TType.I32);
                protocol.writeI32(struct.maxDirectorySize);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        /**
         * Walks fields until a stop type id. A field whose type id does not match is skipped,
         * leaving the builder's default or earlier value in place. Example with a fresh builder: a
         * stream holding only field 6 with value 7 builds maxRetentionDays 7, maxRetentionFiles
         * 1000, maxDirectorySize 5,242,880, wifiStateCheck Never and saveLevel null.
         */
        private static SdkLogConfig readStruct(Protocol protocol, SdkLogConfigBuilder builder) throws IOException {
            protocol.readStructBegin();

            while (true) {
                FieldMetadata field = protocol.readFieldBegin();

                if (field.typeId == TType.STOP) {
                    break;
                }

                switch (field.fieldId) {
                    case 1: {
                        if (field.typeId == TType.I32) {
                            // The integer goes through LogCategory.fromValue, and whatever that
                            // returns is stored directly, with no check here.
                            final LogCategory value = LogCategory.fromValue(protocol.readI32());
                            builder.saveLevel = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 2: {
                        if (field.typeId == TType.I32) {
                            final LogCategory value = LogCategory.fromValue(protocol.readI32());
                            builder.uploadLevel = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 4: {
                        if (field.typeId == TType.I32) {
                            final UploadPolicy value = UploadPolicy.fromValue(protocol.readI32());
                            builder.wifiStateCheck = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 5: {
                        if (field.typeId == TType.I32) {
                            final UploadPreference value = UploadPreference.fromValue(protocol.readI32());
                            builder.chargingStateCheck = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 6: {
                        if (field.typeId == TType.I16) {
                            // readI16 yields a primitive short, which is boxed into the Short
                            // field.
                            final short value = protocol.readI16();
                            builder.maxRetentionDays = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 7: {
                        if (field.typeId == TType.I16) {
                            final short value = protocol.readI16();
                            builder.maxRetentionFiles = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    case 8: {
                        if (field.typeId == TType.I32) {
                            final int value = protocol.readI32();
                            builder.maxDirectorySize = value;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    }
                    // Ids with no case, including 3 since write never uses it, are skipped
                    // according to their type.
                    default: {
                        ProtocolUtil.skip(protocol, field.typeId);
                    }
                }

                protocol.readFieldEnd();
            }
            protocol.readStructEnd();

            // A stream with no fields still yields a config holding the builder defaults for the
            // upload checks and limits, with both LogCategory fields null.
            return builder.toSdkLogConfig();
        }
    }
}
