package com.gallevo.sdk.debug;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.config.GallevoImpl2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GallevoDebug {

  /**
   * Triggers upload of all Gallevo data
   *
   * @param context application context
   * @param configuration Gallevo configuration
   * @param notificationContainer Container for Gallevo notifications
   * @param operationCallback Gallevo callback
   */
  public static synchronized void uploadAllGallevoData(Context context,
                                                        @Nonnull GallevoConfiguration configuration,
                                                        @Nonnull GallevoNotificationContainer notificationContainer,
                                                        @Nullable GallevoOperationCallback operationCallback) {

    // The method is synchronized on the class, so concurrent calls run one after another. The
    // context is passed on as given, not converted to the application context.
    GallevoImpl2.uploadAllGallevoData(context, configuration, notificationContainer,
        operationCallback);
  }

}
