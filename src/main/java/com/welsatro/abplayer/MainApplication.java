/*
 * Supplies the app-wide ReactHost that ReactApplication requires. The host is built on the first
 * getReactHost call, from the PackageList packages plus AbPlayerReactPackage and those listed by
 * ReactPackageProvider. onCreate calls loadReactNative(this) after the base Application setup.
 */
package com.welsatro.abplayer;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeApplicationEntryPoint;
import com.facebook.react.defaults.DefaultReactHost;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Application do app: monta o ReactHost sob demanda com os pacotes da PackageList,
 * o AbPlayerReactPackage e os do ReactPackageProvider.
 */
public final class MainApplication extends Application implements ReactApplication {

  /**
   * Lazy defers building the host and its package list until React first asks for it, and returns
   * the same instance on later calls.
   */
  private final Lazy reactHost = LazyKt.lazy(() -> createReactHost(MainApplication.this));

  @Override
  public ReactHost getReactHost() {
    return (ReactHost) reactHost.getValue();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ReactNativeApplicationEntryPoint.loadReactNative(this);
  }

  private static ReactHost createReactHost(MainApplication application) {
    Context context = application.getApplicationContext();

    ArrayList packages = new PackageList(application).getPackages();
    // The list from getPackages is appended to directly: PackageList entries come first, then
    // AbPlayerReactPackage, then the provider's packages.
    packages.add(new AbPlayerReactPackage());
    packages.addAll(ReactPackageProvider.INSTANCE.getReactPackages());

    return DefaultReactHost.getDefaultReactHost(context, packages);
  }
}
