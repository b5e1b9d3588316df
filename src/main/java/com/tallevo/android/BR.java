package com.tallevo.android;

/**
 * What the data-binding compiler would generate: the ids of bindable variables. The app's
 * data-binding layouts declare no variables, so only _all is here.
 */
public class BR {
  public static int _all = 0;
}
