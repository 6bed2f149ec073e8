/*
 * Converts SdkConfig between objects and Thrift binary bytes or Thrift JSON text using Thrifty,
 * and supplies defaults when optional config parts are missing. Decoding loads the input into a
 * BufferTransport and reads it back through the matching protocol. Read and decode failures are
 * logged at debug level and give null instead of throwing.
 */
package com.gallevo.sdk.config;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.JsonProtocol;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.transport.BufferTransport;
import com.microsoft.thrifty.transport.Transport;

import java.io.IOException;

public final class SdkConfigSerializer {
    /**
     * Returns null on a transport write failure or on a Thrift decode error such as a missing
     * required field.
     */
    public static SdkConfig fromBinary(byte[] serialized) {
        try {
            Transport transport = new BufferTransport();
            transport.write(serialized);
            Protocol protocol = new BinaryProtocol(transport);
            return SdkConfig.ADAPTER.read(protocol);
        } catch (IOException ie) {
            GallevoLogger.debug("Unable to write SDKConfig bytes to transport: " + ie.getMessage());
            ErrorReporter.noOp();
        } catch (ThriftException te) {
            // Missing required field, unknown field type, etc...
            GallevoLogger.debug("Couldn't read SdkConfig from binary protocol" + te.getMessage());
            ErrorReporter.noOp();
        }
        return null;
    }

    /**
     * Encodes into a fresh buffer and returns a new array copied from it, or null on an
     * IOException.
     */
    @Nullable
    public static byte[] toBinary(@NonNull SdkConfig sdkConfig) {
        try {
            BufferTransport transport = new BufferTransport();
            Protocol protocol = new BinaryProtocol(transport);
            sdkConfig.write(protocol);
            byte[] bytes = transport.b.readByteArray();
            byte[] copy = new byte[bytes.length];
            System.arraycopy(bytes, 0, copy, 0, bytes.length);
            return copy;
        } catch (IOException ie) {
            GallevoLogger.debug("Unable to write SDKConfig to protocol: " + ie.getMessage());
            ErrorReporter.noOp();
            return null;
        }
    }

    /**
     * The string is turned into bytes with the default charset; a null string throws
     * NullPointerException, which is not caught.
     */
    public static SdkConfig fromJson(String json) {
        try {
            Transport transport = new BufferTransport();
            transport.write(json.getBytes());
            Protocol protocol = new JsonProtocol(transport);
            return SdkConfig.ADAPTER.read(protocol);
        } catch (IOException ie) {
            GallevoLogger.debug("Unable to write SDKConfig JSON bytes to transport: " + ie.getMessage());
            ErrorReporter.noOp();
        } catch (ThriftException te) {
            // Missing required field, unknown field type, etc...
            GallevoLogger.debug("Couldn't read SdkConfig from JSON protocol " + te.getMessage());
            ErrorReporter.noOp();
        }
        return null;
    }

    /**
     * Never returns null: without an sdkLogConfig, the result is a config built with saveLevel
     * Debug and the builder's other defaults.
     */
    @NonNull
    public static SdkLogConfig getLogConfig(SdkConfig sdkConfig) {
        if (sdkConfig.sdkLogConfig != null) {
            return sdkConfig.sdkLogConfig;
        }
        SdkLogConfig.SdkLogConfigBuilder builder = new SdkLogConfig.SdkLogConfigBuilder();
        builder.saveLevel = LogCategory.Debug;
        return builder.toSdkLogConfig();
    }

    public static TripStartDetectionModeAndroid getTripStartDetectionMode(
            TripDetectionSdkConfig tripDetectionSdkConfig) {

        // A null config or a null mode both yield Default.
        if (tripDetectionSdkConfig != null && tripDetectionSdkConfig.tripStartDetectionModeAndroid != null) {
            return tripDetectionSdkConfig.tripStartDetectionModeAndroid;
        }
        return TripStartDetectionModeAndroid.Default;
    }

    /** Whether the stored settings have schema version 2 or later. */
    @AnyThread
    public static boolean hasSupportedSchemaVersion(GallevoSharedPreferences sharedPreferences) {
        SdkConfig sdkConfig = sharedPreferences.getSdkConfig();
        // A missing config or version counts as 0.
        int schemaVersion =
            sdkConfig != null && sdkConfig.schemaVersion != null ? sdkConfig.schemaVersion : 0;
        // For example, version 1 or no config gives false, while version 2 or 3 gives true.
        return schemaVersion >= 2;
    }
}
