package com.zf;

import android.content.Intent;

/**
 * Subclasses map an intent to an int code.
 */
public abstract class IntentCodeResolver {
  /**
   * Resolves a code for the given intent.
   * @param i intent
   * @return code for the intent
   */
  public abstract int resolveCode(Intent i);
}
