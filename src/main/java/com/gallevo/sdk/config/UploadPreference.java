/*
 * Lists three upload preferences, each carrying an int code used for lookup.
 */
package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

public enum UploadPreference
  implements ValuedEnum
{
  Never(0),
  
  SpecialCase(1),
  
  Always(2);
  
  public final int value;
  
  private UploadPreference(int value)
  {
    this.value = value;
  }
  
  @Nullable
  public static UploadPreference fromValue(int value)
  {
    switch (value)
    {
    // Any code outside 0 to 2, such as 3, returns null, so callers must check.
    default: 
      return null;
    case 2: 
      return Always;
    case 1: 
      return SpecialCase;
    case 0: 
      return Never;
    }
  }
  
  @Override
  public int getValue()
  {
    return value;
  }
}
