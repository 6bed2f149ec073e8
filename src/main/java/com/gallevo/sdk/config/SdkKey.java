/*
 * Represents a key record with one required string, applicationId, and three optional strings, and
 * converts it to and from a Thrift protocol stream. SdkKeyBuilder collects the values, and
 * toSdkKey refuses to build without applicationId, so every SdkKey holds a non-null applicationId.
 * equals and hashCode rely on that guarantee and skip the null check for that field.
 * SdkKeyAdapter, exposed as ADAPTER, writes applicationId every time and each optional field only
 * when it is non-null. Its reader fills a builder field by field before calling toSdkKey.
 */
package com.gallevo.sdk.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Objects;

public final class SdkKey implements Struct {
    /**
     * Never null, because the private constructor is called only from toSdkKey, which checks this
     * field first.
     */
    @NonNull
    public final String applicationId;
    @Nullable
    public final String awsAccessKey;
    @Nullable
    public final String awsSecretKey;
    @Nullable
    public final String awsHandle;

    public static final com.microsoft.thrifty.Adapter<SdkKey, SdkKeyBuilder> ADAPTER = new SdkKeyAdapter();
    
    private SdkKey(SdkKeyBuilder builder) {
        applicationId = builder.applicationId;
        awsAccessKey = builder.awsAccessKey;
        awsSecretKey = builder.awsSecretKey;
        awsHandle = builder.awsHandle;
    }

    @Override
    @SuppressWarnings("StringEquality")
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof SdkKey)) return false;

        SdkKey that = (SdkKey) other;
        // applicationId is compared without a null guard because toSdkKey guarantees it is set.
        // The optional fields use the identical-or-equal pattern, so two nulls match and a null
        // compared with a value does not.
        return (this.applicationId == that.applicationId || this.applicationId.equals(that.applicationId))
             && (this.awsAccessKey == that.awsAccessKey || (this.awsAccessKey != null && this.awsAccessKey.equals(that.awsAccessKey)))
             && (this.awsSecretKey == that.awsSecretKey || (this.awsSecretKey != null && this.awsSecretKey.equals(that.awsSecretKey)))
             && (this.awsHandle == that.awsHandle || (this.awsHandle != null && this.awsHandle.equals(that.awsHandle)));
    }

    @Override
    public int hashCode() {
        int hashCode = 16777619;
        // Hashed directly for the same reason as in equals; each optional field contributes 0 when
        // null, but the multiplication still runs.
        hashCode = (hashCode ^ applicationId.hashCode()) * -2128831035;
        hashCode = (hashCode ^ (awsAccessKey == null ? 0 : awsAccessKey.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (awsSecretKey == null ? 0 : awsSecretKey.hashCode())) * -2128831035;
        hashCode = (hashCode ^ (awsHandle == null ? 0 : awsHandle.hashCode())) * -2128831035;
        return hashCode;
    }

    @Override
    public String toString() {
        return "SDKKey{"
             + "applicationId=" + applicationId
             + ", awsAccessKey=" + awsAccessKey
             + ", awsSecretKey=" + awsSecretKey
             + ", awsHandle=" + awsHandle
             + "}";
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    public static final class SdkKeyBuilder implements StructBuilder<SdkKey> {
        /**
         * Nullable here so that a builder can be filled a piece at a time; the requirement is
         * enforced only in toSdkKey.
         */
        @Nullable String applicationId;
        @Nullable String awsAccessKey;
        @Nullable String awsSecretKey;
        @Nullable String awsHandle;

        public SdkKeyBuilder() {
        }

        @Override
        public void reset() {
            this.applicationId = null;
            this.awsAccessKey = null;
            this.awsSecretKey = null;
            this.awsHandle = null;
        }

        public SdkKey toSdkKey() {
            // Throws when applicationId was never set. This includes a read stream that lacked
            // field 1 or carried it with a different type id, because readStruct then skips it.
            if (applicationId == null) {
                throw new IllegalStateException("Required field 'applicationId' is missing");
            }
            return new com.gallevo.sdk.config.SdkKey(this);
        }

        @Override
        public SdkKey build() {
            return toSdkKey();
        }
    }

    static final class SdkKeyAdapter implements com.microsoft.thrifty.Adapter<SdkKey, SdkKeyBuilder> {
        @Override
        public SdkKey read(Protocol protocol) throws IOException {
            return readStruct(protocol, new SdkKey.SdkKeyBuilder());
        }

        @Override
        public SdkKey read(Protocol protocol, SdkKey.SdkKeyBuilder builder) throws IOException {
            return readStruct(protocol, builder);
        }

        @Override
        public void write(Protocol protocol, SdkKey struct) throws IOException {
            protocol.writeStructBegin("SDKKey");
            // Written without a null check, relying on the builder's guarantee. Every field here
            // uses type id 11, and readStruct checks for exactly that id before accepting a value.
            protocol.writeFieldBegin("applicationId", 1, (byte) 11);
            protocol.writeString(struct.applicationId);
            protocol.writeFieldEnd();
            if (struct.awsAccessKey != null) {
                protocol.writeFieldBegin("awsAccessKey", 2, (byte) 11);
                protocol.writeString(struct.awsAccessKey);
                protocol.writeFieldEnd();
            }
            if (struct.awsSecretKey != null) {
                protocol.writeFieldBegin("awsSecretKey", 3, (byte) 11);
                protocol.writeString(struct.awsSecretKey);
                protocol.writeFieldEnd();
            }
            if (struct.awsHandle != null) {
                protocol.writeFieldBegin("awsHandle", 4, (byte) 11);
                protocol.writeString(struct.awsHandle);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        /**
         * Reads fields until a type id of 0 ends the list. A known id accepts its value only with
         * type id 11; any other type, and any unknown id, is skipped so the next field header is
         * read in place. Fields absent from the stream keep the builder's current values, so with
         * a reused builder an earlier applicationId can still satisfy toSdkKey.
         */
        private static SdkKey readStruct(
                Protocol protocol,
                SdkKeyBuilder builder) throws IOException {

            protocol.readStructBegin();

            while (true) {
                FieldMetadata fieldMetadata = protocol.readFieldBegin();
                if (fieldMetadata.typeId == 0) {
                    break;
                }

                switch (fieldMetadata.fieldId) {
                    case 1: {
                        if (fieldMetadata.typeId == 11) {
                            String value = protocol.readString();
                            // Rejects a null string from the protocol at once with a
                            // NullPointerException, instead of letting it surface later as
                            // toSdkKey's IllegalStateException.
                            Objects.requireNonNull(value, "Required field 'applicationId' cannot be null");
                            builder.applicationId = value;
                        } else {
                            ProtocolUtil.skip(protocol, fieldMetadata.typeId);
                        }
                        break;
                    }
                    case 2: {
                        if (fieldMetadata.typeId == 11) {
                            builder.awsAccessKey = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, fieldMetadata.typeId);
                        }
                        break;
                    }
                    case 3: {
                        if (fieldMetadata.typeId == 11) {
                            builder.awsSecretKey = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, fieldMetadata.typeId);
                        }
                        break;
                    }
                    case 4: {
                        if (fieldMetadata.typeId == 11) {
                            builder.awsHandle = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, fieldMetadata.typeId);
                        }
                        break;
                    }
                    default: {
                        ProtocolUtil.skip(protocol, fieldMetadata.typeId);
                        break;
                    }
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // Validation happens only here, after readStructEnd, so even when applicationId is
            // missing the whole struct has already been consumed from the stream before the
            // exception is thrown.
            return builder.toSdkKey();
        }
    }
}
