/*
 * Stand-in for the device's WebView provider, which Robolectric lacks: what Capacitor's Bridge asks
 * for, a ServiceWorkerController that does nothing and (install()) a current WebView package.
 */
package com.solmefen.pro;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    static void install() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
