/*
 * Supplies the app-wide ReactHost that ReactApplication requires. The host is built on the first
 * getReactHost call, from the PackageList packages plus MultiviewPackage and those listed by
 * ReactPackageProvider. onCreate calls w_2.a(this) after the base Application setup.
 */
package com.welsatro.abplayer;

import A2.PackageList;
import A2.ReactApplication;
import A2.ReactHost;
import A2.w_2;

import z4.e_2;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

import kotlin.Lazy;

/**
 * Application do app: monta o ReactHost sob demanda com os pacotes da PackageList,
 * o MultiviewPackage e os do ReactPackageProvider.
 */
public final class MainApplication extends Application implements ReactApplication {

  /**
   * Lazy defers building the host and its package list until React first asks for it, and returns
   * the same instance on later calls.
   */
  private final Lazy reactHost = e_2.a(() -> createReactHost(MainApplication.this));

  @Override
  public ReactHost getReactHost() {
    return (ReactHost) reactHost.getValue();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    w_2.a(this);
  }

  private static ReactHost createReactHost(MainApplication application) {
    Context context = application.getApplicationContext();

    ArrayList packages = new PackageList(application).getPackages();
    // The list from getPackages is appended to directly: PackageList entries come first, then
    // MultiviewPackage, then the provider's packages.
    packages.add(new MultiviewPackage());
    packages.addAll(ReactPackageProvider.INSTANCE.getReactPackages());

    return com.facebook.react.defaults.d_2
        .c(context, packages, null, null, null, null, false, null, null, null, 1020, null);
  }
}
