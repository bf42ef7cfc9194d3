/*
 * Sets how a window's layout treats the display cutout by writing one LayoutParams field.
 */
package com.welsatro.abplayer;

import android.view.WindowManager;

/**
 * Acesso a {@link WindowManager.LayoutParams#layoutInDisplayCutoutMode}.
 */
public abstract class DisplayCutoutUtil {
    /**
     * Define o modo de exibição do recorte (notch/câmera).
     *
     * @param attrs Parâmetros de layout da janela.
     * @param mode Modo de layout (ex.: {@link WindowManager.LayoutParams#LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER}).
     */
    public static void setCutoutMode(final WindowManager.LayoutParams attrs,
                                     final int mode) {
        // The field exists from API level 28 and is written as given, with no check on mode.
        attrs.layoutInDisplayCutoutMode = mode;
    }
}
