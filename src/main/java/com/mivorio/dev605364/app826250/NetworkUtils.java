/*
 * Answers connectivity questions through a static application context that init() stores. Both
 * checks return true until init() has run; after that, they read the active network from
 * ConnectivityManager.
 */
package com.mivorio.dev605364.app826250;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network. Until a service hands it a context, a network counts as
 * available.
 */
final class NetworkUtils
{
  private static Context context;

  private NetworkUtils()
  {
  }

  static void init(Context ctx)
  {
    // The application context is kept instead of the caller's, so the static field never holds on
    // to a service or activity after it ends.
    context = ctx.getApplicationContext();
  }

  private static NetworkInfo activeNetwork()
  {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager is treated like having no active network.
    return cm != null ? cm.getActiveNetworkInfo() : null;
  }

  static boolean isConnected()
  {
    if (context == null) {
      return true;
    }
    NetworkInfo info = activeNetwork();
    return (info != null) && info.isConnected();
  }

  static boolean isWifiConnected()
  {
    if (context == null) {
      return true;
    }
    NetworkInfo info = activeNetwork();
    return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
  }
}
