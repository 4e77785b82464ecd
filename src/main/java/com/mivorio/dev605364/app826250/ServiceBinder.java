/*
 * Holds the service only weakly, so the binder never keeps it alive; serviceRef.get() returns null
 * once the service has been collected.
 */
package com.mivorio.dev605364.app826250;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client its service.
 */
public class ServiceBinder<S extends Service> extends Binder
{
  public final WeakReference<S> serviceRef;

  public ServiceBinder(S service)
  {
    serviceRef = new WeakReference<>(service);
  }
}
