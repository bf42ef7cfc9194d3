/*
 * Hosts the React Native UI: the delegate made here loads the JS component registered as
 * "ABPlayer", which is the name getMainComponentName returns.
 */
package com.welsatro.abplayer;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

/**
 * Activity principal: cria o DefaultReactActivityDelegate para o componente "ABPlayer".
 */
public final class MainActivity extends ReactActivity {

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }

  protected String getMainComponentName() {
    return "ABPlayer";
  }
}
