package com.evsania.hemm.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Generated from the manifest; holds the package-scoped permission name.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.evsania.hemm.app.permission.C2D_MESSAGE";
  }
}
