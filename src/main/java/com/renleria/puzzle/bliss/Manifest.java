/*
 * Holds the custom permission name string declared for this app's package.
 */
package com.renleria.puzzle.bliss;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.renleria.puzzle.bliss.permission.C2D_MESSAGE";
  }
}
