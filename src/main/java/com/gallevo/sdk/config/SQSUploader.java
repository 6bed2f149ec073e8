/*
 * Sends batches of data points as messages to an Amazon SQS queue in the us-west-2 region.
 * uploadDataPoints splits a list into batches sized from the first point's uploadSizeBytes and
 * passes them to uploadBatch in order, stopping at the first failure. uploadBatch turns the points
 * into maps, serializes them as BSON, gzips the bytes and wraps them in a Thrift-encoded
 * DataRecord carrying the driver, application and user ids. It then sends that record as one
 * Base64 message. uploadedBytes is a running total updated by uploadBatch and read by
 * uploadDataPoints for its summary log.
 */
package com.gallevo.sdk.config;

import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.InvalidMessageContentsException;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.ByteString;

/**
 * Class to upload the different types of data points as SQS messages, each message carrying a
 * batch of data points.
 */
public final class SQSUploader {

  /**
   * Sum of Base64 message lengths over all successful sends by this instance.
   */
  long uploadedBytes;

  private AmazonSQSClient sqsClient;
  private String queueUrl;
  private String driverId;
  private String applicationId;
  private String userId;

  public SQSUploader(
      String applicationId,
      String driverId,
      String userId,
      String queueName,
      AWSCredentials credentials) {
    this.uploadedBytes = 0;
    this.applicationId = applicationId;
    this.driverId = driverId;
    this.userId = userId;

    // Connection and socket timeouts are both 10000 ms.
    this.sqsClient =
        new AmazonSQSClient(
            credentials,
            new ClientConfiguration().withConnectionTimeout(10000).withSocketTimeout(10000));
    this.sqsClient.setRegion(Region.getRegion(Regions.US_WEST_2));
    this.queueUrl =
        new StringBuilder().append("https://us-west-2.queue.amazonaws.com/").append(queueName)
            .toString();
    GallevoLogger.log("SQSUploader", "<init>", "Uploading to queue: " + this.queueUrl);
  }

  /**
   * Returns true only after sendMessage returns without throwing; every caught SDK or IO error is
   * logged and gives false. The list must be non-empty, and the class of its first element decides
   * the data type and sensed frequency for the whole batch.
   */
  private <T extends DataPoint> boolean uploadBatch(List<T> dataPoints) {
    try {
      // Create the payload.
      ArrayList<Object> payload = new ArrayList<>();
      for (T dataPoint : dataPoints) {
        payload.add(dataPoint.asMapForUpload());
      }
      Map<String, Object> data = new HashMap<>();
      data.put("data_points", payload);

      // Compress the payload & create the SQS request.
      ByteBuffer sqsBuffer =
          ByteBuffer.allocate(data.toString().length() * 2 + 36).order(ByteOrder.LITTLE_ENDIAN);
      BsonSerializer.INSTANCE.getEncoder().serialize(sqsBuffer, data);
      ((Buffer) sqsBuffer).flip();
      byte[] payloadArray = new byte[sqsBuffer.limit()];
      sqsBuffer.get(payloadArray);
      byte[] compressedPayload = GzipCompressor.gzip(payloadArray);
      Class<? extends DataPoint> pointClass = dataPoints.get(0).getClass();
      DataType dataType = DataTypeRegistry.getTypeForClass(pointClass);
      // A class with no registered type ends the batch with false before anything is sent.
      if (dataType == null) {
        // noinspection ThrowableNotThrown
        new IllegalArgumentException(
            String.format("Unknown DataPoint class %s", dataPoints.get(0).getClass().getName()));
        ErrorReporter.noOp();
        return false;
      }

      // Version 3 is written both as the record version and as dataVersionId.
      final DataRecord.DataRecordBuilder recordBuilder =
          new DataRecord.DataRecordBuilder()
              .setVersionId((short) 3)
              .setDataType(dataType)
              .setDriverId(driverId)
              .setPayload(ByteString.of(compressedPayload));

      recordBuilder.clientType = Platform.android;
      recordBuilder.dataVersionId = (short) 3;
      recordBuilder.applicationId = applicationId;
      recordBuilder.userId = userId;

      // Only these three classes get a sensed frequency; other classes do not set it.
      if (pointClass == HighFreqGps.class) {
        recordBuilder.payloadSensedFrequency = 2.0;
      } else if (pointClass == GPS.class) {
        recordBuilder.payloadSensedFrequency = 1.0;
      } else if (pointClass == Motion.class) {
        recordBuilder.payloadSensedFrequency = 5.0;
      }

      final BufferTransport transport = new BufferTransport();
      final BinaryProtocol protocol = new BinaryProtocol(transport);
      recordBuilder.buildRecord().write(protocol);

      // NO_WRAP keeps the Base64 text on one line.
      String message = Base64.encodeToString(transport.b.readByteArray(), Base64.NO_WRAP);
      // Send the message & update statistics.
      sqsClient.sendMessage(new SendMessageRequest(queueUrl, message));
      // Counts Base64 characters, which the summary log reports as bytes.
      uploadedBytes += message.length();
      return true;
    } catch (InvalidMessageContentsException e) {
      GallevoLogger.log("SQSUploader", "uploadDataPointsBatch", "Invalid JSON encoding", e);
    } catch (AmazonServiceException e) {
      GallevoLogger.log(
          "SQSUploader",
          "uploadDataPointsBatch",
          "Amazon service could not receive data "
              + dataPoints.get(0).getClass().getName()
              + ". Num datapoints: "
              + dataPoints.size(),
          e);
    } catch (AmazonClientException e) {
      GallevoLogger.log("SQSUploader", "uploadDataPointsBatch", "Amazon client could not send data", e);
    } catch (IOException e) {
      GallevoLogger.log(
          "SQSUploader",
          "uploadDataPointsBatch",
          "Couldn't write Data to protocol: " + e.getMessage());
    }
    return false;
  }

  /**
   * Uploads a list of data points as individual sqs messages where each message has a batch of data
   * points.
   *
   * @param dataPoints List of data points to upload.
   * @return Timestamp of the last uploaded data point, or -1 if none was uploaded.
   */
  public <T extends DataPoint> long uploadDataPoints(List<T> dataPoints) {
    if (dataPoints.isEmpty()) {
      return -1;
    }
    if (this.queueUrl == null) {
      GallevoLogger.log(
          "SQSUploader", "uploadDataPoints", "Could not discover the SQS queue URL during upload.");

      return -1;
    }

    // Divide data points into manageable batches.
    int batchSize = 64 * 3072; // 192K
    // Example: points of 40 bytes give 40 * 5 / 4 = 50 and a batch size of 196608 / 50 = 3932, so
    // 10000 points go out in three batches of 3932, 3932 and 2136.
    batchSize /= (dataPoints.get(0).uploadSizeBytes() * 5 / 4);

    long uploadTillTimestamp = -1;
    long uploadedBytesBefore = this.uploadedBytes;
    int uploadedCount = 0;
    int index = 0;
    // The condition tests the batch start, so the last batch may be shorter; an interrupt returns
    // the progress made so far.
    for (index = 0; index * batchSize < dataPoints.size(); index++) {
      if (Thread.currentThread().isInterrupted()) {
        return uploadTillTimestamp;
      }
      int startIndex = index * batchSize;
      int endIndex = Math.min((index + 1) * batchSize, dataPoints.size());
      List<T> pointsBatch = dataPoints.subList(startIndex, endIndex);
      boolean success = uploadBatch(pointsBatch);
      if (!success) {
        break;
      }
      // Progress is the timestamp of the last point of the last sent batch; a failed batch keeps
      // the previous value.
      uploadTillTimestamp = pointsBatch.get(pointsBatch.size() - 1).timestamp;
      uploadedCount += pointsBatch.size();
    }
    if (uploadedCount != 0) {
      GallevoLogger.log(
          "SQSUploader",
          "uploadDataPoints",
          "Uploaded %s. %d/%d points, %d bytes, till %d.",
          dataPoints.get(0).getClass().getName(),
          uploadedCount,
          dataPoints.size(),
          this.uploadedBytes - uploadedBytesBefore,
          uploadTillTimestamp);
    }
    return uploadTillTimestamp;
  }
}
