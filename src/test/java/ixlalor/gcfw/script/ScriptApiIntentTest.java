/*
 * Drives the script API's app and intent functions through a ServiceHarness running a small .gs
 * script, then reads the Robolectric shadows of the application, package manager and WebView to
 * see which Intent each call started. setUp builds the harness with three JS callbacks that only
 * the webViewJump test uses, expands it and empties the started-activity queue. Every test
 * therefore begins with no pending intents, and started() returns them in the order the script
 * sent them. Each call to started() consumes one intent; null means nothing more was started.
 */
package ixlalor.gcfw.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.overlay.WebViewHelper;

import ixlalor.gcfw.ServiceHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;

/** 应用列表与启动、startActivity 的动作序列、打开网址、分享文件、webViewJump 的拦截与跳转 */
@RunWith(RobolectricTestRunner.class)
public class ScriptApiIntentTest {
    /**
     * Package that appsAreListedNamedAndLaunched installs into the shadow package manager; no
     * other test installs it.
     */
    private static final String PKG = "com.example.notes";

    private ServiceHarness h;

    @Before
    public void setUp() throws Exception {
        // jump chooses which URLs are intercepted: any containing '/jump' after the first
        // character, since indexOf must be above 0. scheme maps an intercepted URL to the started
        // intent's data. finished decides what follows a page load: a javascript: action for URLs
        // containing '/js', otherwise a further URL to load.
        h = new ServiceHarness("i.gs", "#name I\n#js\n"
                + "function jump(u) { return u.indexOf('/jump') > 0; }\n"
                + "function scheme(u) { return 'notes://open?from=' + u; }\n"
                + "function finished(u) { return u.indexOf('/js') > 0 ? 'javascript:done()' : 'http://127.0.0.1/next'; }\n");
        h.expand();
        // 服务启动时无障碍未开启, 打开过设置页
        shadowOf(h.app).clearNextStartedActivities();
    }

    /**
     * Pops the next intent started from the application context, or null when the queue is empty;
     * a second call never returns the same intent again.
     */
    private Intent started() {
        return shadowOf(h.app).getNextStartedActivity();
    }

    @Test
    public void appsAreListedNamedAndLaunched() {
        // installPackage alone gives getAppList, isAppInstalled and getAppName something to find.
        // The MAIN/LAUNCHER filter on PKG.Main gives launchApp an activity to resolve, and the
        // test later expects that activity as the intent's component.
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = PKG;
        info.nonLocalizedLabel = "笔记";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PKG;
        pkg.applicationInfo = info;
        ShadowPackageManager pm = shadowOf(h.app.getPackageManager());
        pm.installPackage(pkg);
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);

        assertEquals(true, h.eval("getAppList().indexOf('" + PKG + "') >= 0"));
        assertEquals(true, h.eval("isAppInstalled('" + PKG + "')"));
        // An uninstalled package must give false rather than an error.
        assertEquals(false, h.eval("isAppInstalled('com.example.none')"));
        assertEquals("笔记", h.eval("getAppName('" + PKG + "')"));

        // The intent comes from a non-activity context, so besides naming PKG.Main it must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(true, h.eval("launchApp('" + PKG + "', '')"));
        Intent launch = started();
        assertEquals(main, launch.getComponent());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void startActivityBuildsTheIntentOrReportsTheBadArgument() {
        // The second argument is a flat list of method names, each followed by its arguments,
        // applied in order. setAction and setData take one each, with setData's string ending up
        // as a Uri. addFlags takes 268435456, which is 0x10000000, the value of
        // FLAG_ACTIVITY_NEW_TASK. putExtra takes a key and a value, and addCategory takes one
        // name.
        h.eval("startActivity('', ['setAction', 'android.intent.action.DIAL', 'setData', 'tel:12345',"
                + " 'addFlags', 268435456, 'putExtra', 'k', 'v', 'addCategory', 'c'])");
        Intent intent = started();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals(Uri.parse("tel:12345"), intent.getData());
        // This is an equality check, not a bit test: the added NEW_TASK and the default NEW_TASK
        // together must leave exactly that one flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals("v", intent.getStringExtra("k"));
        assertTrue(intent.hasCategory("c"));
        // Without addFlags the blank intent still carries NEW_TASK, as a Service needs.
        h.eval("startActivity('', ['setAction', 'android.intent.action.DIAL'])");
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started().getFlags());

        // setFlags given a string cannot become an int. The test expects no started intent, plus a
        // message whose first line is IllegalArgument and which names the ClassCastException.
        h.eval("startActivity('', ['setFlags', 'x'])");
        // The message arrives asynchronously, so the test polls until it is there before checking
        // its text.
        ServiceHarness.await(() -> ServiceHarness.lastMessage() != null && ServiceHarness.lastMessage().startsWith("IllegalArgument\n"));
        assertTrue(ServiceHarness.lastMessage().contains("ClassCastException"));
        assertNull(started());
    }

    @Test
    public void openUrlAndShareFileStartIntents() throws Exception {
        assertEquals(true, h.eval("openUrl('http://127.0.0.1/page')"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/page"), view.getData());

        // h.write creates the file under the harness storage. The started intent is an outer one
        // carrying the ACTION_SEND in EXTRA_INTENT. That ACTION_SEND holds image/png for the .png
        // file, the second argument as EXTRA_TEXT, and a content Uri of the app's file provider
        // authority.
        String path = h.write("out/a.png", "png").getPath();
        assertEquals(true, h.eval("shareFile('" + path + "', '附言')"));
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("附言", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ixlalor.gcfw.fileprovider", uri.getAuthority());
        // Reading the Uri back through the content resolver proves the provider maps it to the
        // written file, whose bytes are 'png'.
        assertEquals("png", new String(h.app.getContentResolver().openInputStream(uri).readAllBytes()));
    }

    /**
     * A minimal main-frame GET request with a gesture; only getUrl varies, which is all
     * shouldOverrideUrlLoading needs here.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void webViewJumpFiltersMapsAndActsOnPageFinished() {
        // The three script functions are passed by reference. The WebView appears asynchronously,
        // so the test waits for WebViewHelper.currentWebView before reading the shadow.
        h.eval("webViewJump('http://127.0.0.1/start', jump, scheme, finished)");
        ServiceHarness.await(() -> WebViewHelper.currentWebView != null);
        WebView web = WebViewHelper.currentWebView;
        assertEquals("http://127.0.0.1/start", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // '/other' fails jump, so the client returns false, letting the WebView load it, and
        // starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1/other")));
        assertNull(started());
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1/jump%3Fa%3D1")));
        assertEquals(Uri.parse("notes://open?from=http://127.0.0.1/jump?a=1"), started().getData());

        // For /start, finished returns a plain URL, and the client loads it.
        client.onPageFinished(web, "http://127.0.0.1/start");
        assertEquals("http://127.0.0.1/next", shadowOf(web).getLastLoadedUrl());
        // For /js, finished returns javascript:done(). The shadow WebView records that the client
        // evaluated it with the javascript: prefix stripped.
        client.onPageFinished(web, "http://127.0.0.1/js");
        assertEquals("done()", shadowOf(web).getLastEvaluatedJavascript());
        // The result comes JSON-encoded: a string is loaded, null loads the action itself.
        String[] result = {"\"http://127.0.0.1/next\""};
        // This WebView's evaluateJavascript hands result[0] straight to the callback, so the test
        // chooses what the page script returns. The one-element array lets the captured value
        // change between calls.
        WebView page = new WebView(h.app) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                callback.onReceiveValue(result[0]);
            }
        };
        // The JSON string result is decoded and its URL loaded.
        client.onPageFinished(page, "http://127.0.0.1/js");
        assertEquals("http://127.0.0.1/next", shadowOf(page).getLastLoadedUrl());
        result[0] = "null";
        client.onPageFinished(page, "http://127.0.0.1/js");
        assertEquals("javascript:done()", shadowOf(page).getLastLoadedUrl());
    }
}
