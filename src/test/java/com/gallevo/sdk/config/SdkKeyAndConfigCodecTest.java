/*
 * Round-trips the Thrift-generated config types through the SDK's codecs. An SdkKey written with
 * BinaryProtocol and Base64-encoded must decode back equal, and a string that is not Base64
 * decodes to null. An SdkConfig must survive SdkConfigSerializer's binary round trip and read back
 * from JsonProtocol output, while empty bytes read as null. The last test writes an
 * UploadSdkConfig field by field with an unknown data type, to show that reading drops that type
 * from both the list and the map.
 */
package com.gallevo.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.JsonProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SdkKeyAndConfigCodecTest {

    @Test
    public void sdkKeyReadsBackFromItsBase64Form() throws Exception {
        SdkKey.SdkKeyBuilder builder = new SdkKey.SdkKeyBuilder();
        builder.applicationId = "app-1";
        builder.awsAccessKey = "access";
        builder.awsSecretKey = "secret";
        builder.awsHandle = "handle";
        SdkKey key = builder.build();
        BufferTransport transport = new BufferTransport();
        key.write(new BinaryProtocol(transport));
        // readByteArray drains the buffer the key was just written into, so the Base64 text holds
        // exactly that one struct.
        String base64 = Base64.encodeToString(transport.b.readByteArray(), Base64.DEFAULT);

        assertEquals(key, SdkKeyCodec.decodeSdkKey(base64));
        // '*' is not in the Base64 alphabet, so decoding fails and yields null instead of
        // throwing.
        assertNull(SdkKeyCodec.decodeSdkKey("not*base64"));
    }

    @Test
    public void sdkConfigReadsBackFromBinaryAndJson() throws Exception {
        SdkLogConfig.SdkLogConfigBuilder logConfig = new SdkLogConfig.SdkLogConfigBuilder();
        logConfig.saveLevel = LogCategory.Verbose;
        logConfig.uploadLevel = LogCategory.Warn;
        SdkConfig.SdkConfigBuilder builder = new SdkConfig.SdkConfigBuilder();
        builder.sdkKey = "key";
        builder.schemaVersion = 2;
        builder.sdkLogConfig = logConfig.build();
        SdkConfig config = builder.build();

        // Equality after the binary round trip covers the nested log config and its two
        // LogCategory values.
        assertEquals(config, SdkConfigSerializer.fromBinary(SdkConfigSerializer.toBinary(config)));

        BufferTransport transport = new BufferTransport();
        config.write(new JsonProtocol(transport));
        // The JSON text read back is what JsonProtocol wrote for the same config.
        assertEquals(config, SdkConfigSerializer.fromJson(transport.b.readUtf8()));

        // Zero-length input yields null instead of throwing.
        assertNull(SdkConfigSerializer.fromBinary(new byte[0]));
    }

    /** A newer backend may name data types this build does not know; they are passed over. */
    @Test
    public void uploadConfigDropsUnknownDataTypesAndWritesBack() throws Exception {
        BufferTransport transport = new BufferTransport();
        BinaryProtocol protocol = new BinaryProtocol(transport);
        // The struct is written by hand so it can carry the value 999, which has no DataType
        // constant; field ids 1 and 7 are the ones the adapter reads for enabled_types and
        // enabled_types_config.
        protocol.writeStructBegin("UploadSdkConfig");
        protocol.writeFieldBegin("enabled_types", 1, TType.LIST);
        // The list header declares two i32 elements, and exactly two follow: GPS and 999.
        protocol.writeListBegin(TType.I32, 2);
        protocol.writeI32(DataType.GPS.getValue());
        protocol.writeI32(999);
        protocol.writeListEnd();
        protocol.writeFieldEnd();
        protocol.writeFieldBegin("enabled_types_config", 7, TType.MAP);
        // The map header declares two entries; each i32 key is followed by a default
        // DataTypeUploadConfig struct, so the reader has a value to get past even for the unknown
        // key.
        protocol.writeMapBegin(TType.I32, TType.STRUCT, 2);
        for (int dataType : new int[] {DataType.GPS.getValue(), 999}) {
            protocol.writeI32(dataType);
            new DataTypeUploadConfig.DataTypeUploadConfigBuilder().build().write(protocol);
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
        // The stop field ends the struct for the reader, which reads fields until it sees one.
        protocol.writeFieldStop();
        protocol.writeStructEnd();

        // The read uses the same transport the writes filled.
        UploadSdkConfig config = UploadSdkConfig.ADAPTER.read(new BinaryProtocol(transport));

        assertEquals(Collections.singletonList(DataType.GPS), config.enabledTypes);
        assertEquals(Collections.singleton(DataType.GPS), config.enabledTypesConfig.keySet());
        // Writing the result again must complete without throwing; nothing else is asserted about
        // it.
        config.write(new BinaryProtocol(new BufferTransport()));
    }
}
