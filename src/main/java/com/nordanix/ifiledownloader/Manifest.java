/*
 * Holds this app's custom C2D_MESSAGE permission name as a constant.
 */
package com.nordanix.ifiledownloader;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.nordanix.ifiledownloader.permission.C2D_MESSAGE";
  }
}
