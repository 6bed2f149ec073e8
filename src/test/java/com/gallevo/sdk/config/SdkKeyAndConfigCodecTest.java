package com.gallevo.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.JsonProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        String base64 = Base64.encodeToString(transport.b.readByteArray(), Base64.DEFAULT);

        assertEquals(key, SdkKeyCodec.decodeSdkKey(base64));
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

        assertEquals(config, SdkConfigSerializer.fromBinary(SdkConfigSerializer.toBinary(config)));

        BufferTransport transport = new BufferTransport();
        config.write(new JsonProtocol(transport));
        assertEquals(config, SdkConfigSerializer.fromJson(transport.b.readUtf8()));

        assertNull(SdkConfigSerializer.fromBinary(new byte[0]));
    }
}
