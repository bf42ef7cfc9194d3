/*
 * Checks that launching the main activity registers six native modules and three view managers, in
 * this order. It also checks that the context's current activity is the resumed activity and goes
 * back to null on pause.
 */
package com.welsatro.abplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityStartsTheHostWithEveryModuleAndView() {
        JsSide js = new JsSide();
        // Converting the key sets to lists makes the order count: the host keeps both maps in
        // insertion order, keyed by getName.
        assertEquals(List.of("Orientacao", "Aplicativo", "Compras", "Guia", "GradeTVDados", "Atualizador"),
                new ArrayList<>(js.host.getNativeModules().keySet()));
        assertEquals(List.of("GradeTVNativa", "ListaCanaisNativa", "GradeCapasNativa"),
                new ArrayList<>(js.host.getViewManagers().keySet()));
        assertSame(js.activity, js.host.getCurrentReactContext().getCurrentActivity());
        js.controller.pause();
        assertNull(js.host.getCurrentReactContext().getCurrentActivity());
    }
}
