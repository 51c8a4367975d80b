/*
 * Holds custom permission name strings as constants that code can reference by field.
 */
package com.dorrelia.zhaohuo;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.dorrelia.zhaohuo.permission.MIPUSH_RECEIVE";
    public static final String zhaohuo = "getui.permission.GetuiService.com.chb2.zhaohuo";
  }
}
