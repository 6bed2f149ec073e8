/*
 * Represents one whole-degree latitude/longitude cell of transit map data and loads its bytes
 * either from the local grid store or over HTTP. loadOrFetch asks the store for a row for this
 * cell, and a row younger than MAX_AGE_MS is used at once with a synchronous true callback.
 * Otherwise a cache miss is recorded and an executor task downloads the cell, persists the result
 * or a placeholder row, and reports success through the callback posted on the background handler.
 * equals and hashCode use only the two cell coordinates, so store lookups match any object for the
 * same cell.
 */
package com.gallevo.sdk.config;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;

import com.gallevo.sdk.data.GPS;

import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GisGrid {

  public final long gridLat;
  public final long gridLong;
  public long fetchedAt;
  public long lastVisitAt;
  public byte[] data;
  Context context;

  public GisGrid(Context applicationContext, GPS latLong) {
    this.context = applicationContext;
    // Math.floor rather than a cast keeps negative coordinates in the cell below them: 37.7 gives
    // 37, but -122.4 gives -123 where truncation would give -122.
    this.gridLat = (long) Math.floor(latLong.latitude);
    this.gridLong = (long) Math.floor(latLong.longitude);
  }

  /**
   * Receives true only when cell data is ready in data, either from the cache or from a download
   * that was persisted.
   */
  public interface LoadCallback { void onResult(boolean success); }

  public final void loadOrFetch(@NonNull final LoadCallback callback, @NonNull GisGridDataStore gisGridDb, final String apiKey,
                          ScheduledExecutorService executorService) {
    final GisGrid cachedGridData = gisGridDb.find(this);
    boolean gisDataFound = cachedGridData != null;

    // A cached row counts as fresh only when fetchedAt is within MAX_AGE_MS of now; stale rows
    // fall through to a download.
    if (!gisDataFound || cachedGridData.fetchedAt < Clock.getTimestamp() -
        GisGridDataStore.MAX_AGE_MS) {
      gisDataFound = false;
    } else {
      // Update last visited time of grid

      ContentValues values = new ContentValues();
      values.put("lastVisitTimestamp", cachedGridData.lastVisitAt);

      String[] rowGroup = GisGridDataStore.gridKeyArgs(this);

      gisGridDb.database.update(
          "grids",
          values,
          "gridLat = ? AND gridLong = ?",
          rowGroup);
    }

    // On a cache hit the callback runs on the calling thread before loadOrFetch returns.
    if (gisDataFound) {
      data = cachedGridData.data;
      callback.onResult(true);
      return;
    } else {
      GisCacheMonitor.onCacheMiss();
    }

    final Context appContext = context.getApplicationContext();

    // With a shut-down executor the method returns without scheduling work, and the callback is
    // not invoked.
    if (executorService.isShutdown()) {
      return;
    }

    executorService
        .schedule(new Runnable() {
          @Override
          public void run() {
            boolean dataFetched = false;
            // When mock driving is enabled no request is made and dataFetched stays false, leading
            // to the placeholder branch.
            if (!ManifestFlags.isMockDriveEnabled(context)) {
              GallevoLogger.log(
                  "GisGrid", "fetchGisData", "Downloading GisGrid for (%d,%d)", gridLat, gridLong);
              // The bbox is west,south,east,north spanning exactly this one-degree cell: cell (37,
              // -123) requests -123,37,-122,38.
              HttpResponse response = HttpClient.httpGet(
                  "gis", context, String.format(
                      Locale.US,
                      "https://api.transit-service.example/sdk/v4/transit_detection"
                          + "?node_type=railway"
                          + "&bbox=%d,%d,%d,%d"
                          + "&response_type=cartesian"
                          + "&apikey=%s",
                      gridLong,
                      gridLat,
                      gridLong + 1,
                      gridLat + 1,
                      apiKey));
              if (response.statusCode == 200) {
                data = response.body;
                dataFetched = true;
                fetchedAt = lastVisitAt = Clock.getTimestamp();
              } else if (response.statusCode == 400) {
                // A 400 response is stored as an empty JSON object and still counts as fetched;
                // any other status leaves dataFetched false.
                data = "{}".getBytes();
                dataFetched = true;
                fetchedAt = lastVisitAt = Clock.getTimestamp();
              }
            }

            if (dataFetched) {
              GallevoLogger.log(
                  "GisGrid", "run", "Data fetched for grid " + GisGrid.this.toString(), 
                  new Object[0]);
              // Persisting is required for success: if insert fails, data is cleared and the
              // callback reports false.
              if (!gisGridDb.insert(GisGrid.this)) {
                GallevoLogger.log(
                    "GisGrid", "run", "Error saving grid data. Ignoring", new Object[0]);
                // Data is dropped when it cannot be persisted, and the load reported failed.
                data = null;
                dataFetched = false;
              }
            } else {
              // After a failed download the store still gets a row for this cell, so later lookups
              // find it.
              GisGrid cachedGrid = gisGridDb.find(GisGrid.this);
              if (cachedGrid == null) {
                // A new placeholder holds EMPTY_JSON with fetchedAt set 59 days back rather than
                // at the current time.
                long time = Clock.getTimestamp() -
                    TimeUnit.DAYS.toMillis(59L);
                boolean inserted = gisGridDb.insert(
                    new GisGrid(gridLat, gridLong, time, GisGridDataStore.EMPTY_JSON));

                if (!inserted) {
                  GallevoLogger.log(
                      "GisGridDataStore", "maybeSaveGridWithDefaultBlob",
                      "Error saving dummy blob for grid: " + GisGrid.this.toString(), new Object[0]);
                }
              } else {
                // An existing row instead gets fetchedAt reset to now and is written again.
                cachedGrid.fetchedAt = Clock.getTimestamp();
                gisGridDb.insert(cachedGrid);
              }

              GallevoLogger.log(
                  "GisGrid", "run", "Data fetch unsuccessful for grid " + GisGrid.this.toString(),
                  new Object[0]);
            }

              final boolean success = dataFetched;
              // The result is delivered through BackgroundHandler rather than directly from the
              // executor thread.
              BackgroundHandler.postDelayed(appContext, new Runnable() {
                @Override
                public void run() {
                  callback.onResult(success);
                }
              });
          }
        }, 0, TimeUnit.SECONDS);
  }

  /**
   * Builds a grid for an explicit cell, as used for store rows and placeholders; lastVisitAt is
   * always set to now.
   */
  public GisGrid(long gridLat, long gridLong, long fetchedAt, byte[] data) {
    this.gridLat = gridLat;
    this.gridLong = gridLong;
    this.fetchedAt = fetchedAt;
    this.lastVisitAt = Clock.getTimestamp();
    this.data = data;
  }

  @Override public final boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    GisGrid grid2 = (GisGrid) o;

    if (gridLat != grid2.gridLat)
      return false;
    if (gridLong != grid2.gridLong)
      return false;

    return true;
  }

  @Override public final int hashCode() {
    // Each long is folded to an int as Long.hashCode does: gridLat -1 gives
    // (int)(0xFFFFFFFFFFFFFFFF ^ 0x00000000FFFFFFFF) = 0, and with gridLong 2 the result is 31*0+2
    // = 2.
    int result = (int) (gridLat ^ (gridLat >>> 32));
    result = 31 * result + (int) (gridLong ^ (gridLong >>> 32));
    return result;
  }

  @Override public final String toString() {
    final StringBuilder sb = new StringBuilder("GisGrid{");
    sb.append("gridLat=").append(gridLat);
    sb.append(", gridLong=").append(gridLong);
    sb.append('}');
    return sb.toString();
  }
}
