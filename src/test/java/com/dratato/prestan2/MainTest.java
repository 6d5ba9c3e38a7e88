package com.dratato.prestan2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import control.HandlerControl;
import control.Parametros;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private Main main;
    private WebView webView;
    private HandlerControl js;

    @Before
    public void abrir() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        webView = (WebView) main.findViewById(R.id.webView);
        js = (HandlerControl) shadowOf(webView).getJavascriptInterface("JsHandler");
    }

    @Test
    public void abreLaPaginaConElPuente() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(Parametros.getUrlLogin(), shadowOf(webView).getLastLoadedUrl());
        assertEquals("0.0,-0.0", js.getCoordenadas());
    }
}
