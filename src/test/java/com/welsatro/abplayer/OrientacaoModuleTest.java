/*
 * Checks under Robolectric what the Orientacao module does to the activity and its window. deitar
 * should turn on sensor landscape, hide the status and navigation bars, and draw into the cutout.
 * liberar should undo each of those, and a call made while the activity is paused should change
 * nothing. Each test gets the module by name from JsSide and calls JsSide.idle before it reads the
 * requested orientation, the insets controller's requested bars and the cutout mode.
 */
package com.welsatro.abplayer;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
import static android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
import static android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
import static org.junit.Assert.assertEquals;

import android.view.Window;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrientacaoModuleTest {
    /**
     * Both system bars as one mask, so barsShown gives 0 when both are asked hidden and BARS when
     * both are asked visible.
     */
    private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    /** Bars the insets controller is asked to show. */
    private static int barsShown(Window window) {
        return window.getInsetsController().getRequestedVisibleTypes() & BARS;
    }

    @Test
    public void deitarGoesFullScreenLandscape() {
        JsSide js = new JsSide();
        js.<OrientacaoModule>module("Orientacao").deitar();
        JsSide.idle();
        Window window = js.activity.getWindow();
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, js.activity.getRequestedOrientation());
        assertEquals(0, barsShown(window));
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.getInsetsController().getSystemBarsBehavior());
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void liberarGivesOrientationAndBarsBack() {
        JsSide js = new JsSide();
        OrientacaoModule orientacao = js.module("Orientacao");
        // There is no idle between deitar and liberar, so the checks see only the state after both
        // calls, and liberar's settings must win.
        orientacao.deitar();
        orientacao.liberar();
        JsSide.idle();
        Window window = js.activity.getWindow();
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, js.activity.getRequestedOrientation());
        assertEquals(BARS, barsShown(window));
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, window.getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void callWithoutActivityIsDropped() {
        JsSide js = new JsSide();
        // Pausing clears the context's current activity, as StartTest shows, so deitar runs with
        // no activity. Resuming before the checks gives them an activity to read, and they show
        // that the dropped call was not replayed.
        js.controller.pause();
        js.<OrientacaoModule>module("Orientacao").deitar();
        js.controller.resume();
        JsSide.idle();
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, js.activity.getRequestedOrientation());
        assertEquals(BARS, barsShown(js.activity.getWindow()));
    }
}
