/*
 * Exposes the JS module Orientacao, whose two calls switch the current Activity between
 * full-screen landscape and the system's default orientation with visible bars. Both calls go
 * through aplicar. It captures the current Activity and does all window changes inside
 * runOnUiThread, because orientation and window attributes are changed on the UI thread. A call
 * made while no Activity is attached is dropped, not queued for later.
 */
package com.welsatro.abplayer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Módulo "Orientacao": deita a tela em paisagem com as barras do sistema escondidas,
 * ou devolve a orientação ao sistema e mostra as barras de novo.
 */
public final class OrientacaoModule extends ReactContextBaseJavaModule {

  public OrientacaoModule(ReactApplicationContext contexto) {
    super(contexto);
  }

  @Override
  public String getName() {
    return "Orientacao";
  }

  @ReactMethod
  public final void deitar() {
    // SENSOR_LANDSCAPE allows either landscape direction and follows the device sensor.
    aplicar(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, true);
  }

  /** Devolve a orientação ao sistema e mostra as barras. */
  @ReactMethod
  public final void liberar() {
    // UNSPECIFIED hands the choice of orientation back to the system.
    aplicar(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, false);
  }

  /**
   * Aplica a orientação e o modo imersivo na Activity atual, no thread de UI.
   * Sem Activity, não faz nada.
   */
  private void aplicar(int orientacao, boolean imersivo) {
    Activity activity = getReactApplicationContext().getCurrentActivity();
    if (activity == null) return;

    // The block changes the Activity captured above, even if a different one becomes current
    // before it runs.
    activity.runOnUiThread(() -> {
      activity.setRequestedOrientation(orientacao);

      Window janela = activity.getWindow();
      WindowInsetsControllerCompat controle = WindowCompat.getInsetsController(janela, janela.getDecorView());
      if (imersivo) {
        controle.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controle.hide(WindowInsetsCompat.Type.systemBars());
      } else {
        controle.show(WindowInsetsCompat.Type.systemBars());
      }

      // Em imersivo o conteúdo ocupa também a área do recorte (cutout) da tela.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // layoutInDisplayCutoutMode exists only from API 28, so older devices skip this step and
        // keep their default cutout handling.
        WindowManager.LayoutParams attrs = janela.getAttributes();
        int desejado = imersivo
            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        attrs.layoutInDisplayCutoutMode = desejado;
        // Editing the attributes object alone changes nothing on screen; setAttributes applies the
        // new mode to the window.
        janela.setAttributes(attrs);
      }
    });
  }
}
