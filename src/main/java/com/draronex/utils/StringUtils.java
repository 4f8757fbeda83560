/*
 * Treats null, empty or whitespace-only text, and the word null with surrounding spaces such as "
 * null ", as null; the check is case-sensitive, so "NULL" is not.
 */
package com.draronex.utils;

public class StringUtils {


  public static boolean isNull(String info) {
    boolean isnull = false;
    if (info == null) {
      isnull = true;
    }
    else if (info.trim().equals("null")) {
      isnull = true;
    }
    else if (info.trim().length() == 0) {
      isnull = true;
    }
    return isnull;
  }
}
