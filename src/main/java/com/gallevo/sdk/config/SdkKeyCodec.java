/*
 * Turns a Base64 string into an SdkKey by decoding it into an in-memory Thrift buffer and reading
 * it with the binary protocol through SdkKey.ADAPTER. Bad Base64, a transport write error or a
 * Thrift read error is logged and yields null instead of an exception.
 */
package com.gallevo.sdk.config;

import android.util.Base64;

import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;
import com.microsoft.thrifty.transport.Transport;

import java.io.IOException;

public final class SdkKeyCodec {

  public static SdkKey decodeSdkKey(String base64SerializedKey) {

    SdkKey sdkKey = null;
    try {
      Transport transport = new BufferTransport();
      transport.write(Base64.decode(base64SerializedKey, Base64.DEFAULT));
      BinaryProtocol protocol = new BinaryProtocol(transport);

      sdkKey = SdkKey.ADAPTER.read(protocol);
    } catch (IllegalArgumentException ex) {
      GallevoLogger.debug("Error decoding base64 string for sdkkey: %s", ex.getMessage());
      ErrorReporter.noOp();
      return null;
    } catch (IOException writeToTransport) {
      GallevoLogger.debug(
              "Unable to write sdkKey to transport: " + writeToTransport.getMessage());
      ErrorReporter.noOp();
      return null;
    } catch (ThriftException readFromTransport) {
      GallevoLogger.debug(
              "Unable to read sdkKey from binary protocol: " + readFromTransport.getMessage());
      ErrorReporter.noOp();
      return null;
    }

    return sdkKey;
  }
}
