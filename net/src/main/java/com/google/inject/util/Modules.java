package com.google.inject.util;

import com.google.inject.Binder;
import com.google.inject.Module;

/**
 * Utility methods for use with {@link Module}s.
 */
public final class Modules {

  /** A module which does nothing. */
  public static final Module EMPTY_MODULE = new EmptyModule();
  
  private static class EmptyModule implements Module {
    public void configure(Binder binder) {}
  }
}
