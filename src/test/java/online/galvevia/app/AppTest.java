/*
 * Base class for the Robolectric app tests. Before each test it sets a WebView package, fully
 * starts MainActivity and keeps its bridge WebView. Subclasses can then reach the page's
 * JavaScript interfaces, call Capacitor plugins with the JSON messages the page would post, and
 * flush the loopers to read the last script the app evaluated. They can also run a local https
 * server whose certificate covers app.example and media.app.example.
 */
package online.galvevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the launcher does, with the WebView host parts that Robolectric lacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;

    /**
     * getInstance returns a stub whose worker settings are null and whose client setter does
     * nothing.
     */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    @Before
    public void startActivity() {
        // A WebView package with a name and version is set before the activity starts, so code
        // that asks which WebView is installed gets an answer.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs create, start, resume and visible, so the activity is in the resumed state
        // when each test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    protected static String pluginName(Class<?> plugin) {
        // Throws NullPointerException for a class without @CapacitorPlugin.
        return plugin.getAnnotation(CapacitorPlugin.class).name();
    }

    @SuppressWarnings("unchecked")
    protected <T> T jsInterface(String name) {
        // The cast is unchecked, so a wrong type fails where the caller assigns the result.
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    /** Lets the plugin thread and then the UI thread finish, and returns the last script sent to the page. */
    protected String lastScript() {
        // Background loopers run first and the main looper last, since their work posts results
        // back to the UI thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Calls a plugin method as the page does, through Capacitor's "androidBridge". */
    protected void callPlugin(Class<?> plugin, String method, String options) {
        MessageHandler androidBridge = jsInterface("androidBridge");
        // options is pasted in raw, so it must be a JSON object; every call uses callback id 7.
        androidBridge.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"" + pluginName(plugin)
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /**
     * Serves body with status over https on port 443 of this machine, where src/test/resources/hosts
     * points app.example and media.app.example; requests lists each request's path and Authorization.
     */
    protected HttpsServer serve(int status, byte[] body, List<String> requests) throws Exception {
        // The key store is created once with the JDK's keytool and reused by later runs. Its SAN
        // lists both hosts, so hostname checks pass for each.
        File keys = new File("target/test-keys.p12");
        if (!keys.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                    "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=app.example",
                    "-ext", "SAN=dns:app.example,dns:media.app.example").inheritIO().start().waitFor();
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) {
            store.load(input, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store also serves as the trust store, so clients accept its self-signed
        // certificate.
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // This sets the default factory for every later HttpsURLConnection in the JVM, so the
        // app's own connections accept the local server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 443 on loopback lets https URLs without a port reach this server; a backlog of 0
        // leaves the queue length to the system.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // An absent Authorization header is recorded as null, e.g. "/x null".
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // The body is sent with any status, so a 404 still carries the bytes.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
