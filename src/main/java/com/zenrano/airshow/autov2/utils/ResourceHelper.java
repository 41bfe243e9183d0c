/*
 * Resolves a color attribute from the application's own manifest theme, whatever theme the given
 * context carries.
 */
package com.zenrano.airshow.autov2.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ResourceHelper {

  public static int getThemeColor(Context context, int id, int defaultColor) {
    int color = 0;

    final String pkgName = context.getPackageName();
    try {
      final Context pkgContext = context.createPackageContext(pkgName, 0);
      final ApplicationInfo pkgInfo = context.getPackageManager().getApplicationInfo(pkgName, 0);
      pkgContext.setTheme(pkgInfo.theme);
      final Resources.Theme theme = pkgContext.getTheme();
      TypedArray a = theme.obtainStyledAttributes(new int[] { id });
      // defaultColor is used only when the theme has no color for id; if the package lookup fails,
      // the method returns 0 instead.
      color = a.getColor(0, defaultColor);
      a.recycle();
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return color;
  }


}
