package app.overlay;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.function.Function;

/**
 * WebView 辅助类
 */
public final class WebViewHelper {
    // 当前 WebView 引用
    public static WebView currentWebView;

    /**
     * 打开 URL 并自动处理跳转
     * @param context Activity 或 Application 上下文
     * @param urlFilter URL 过滤器，返回 true 表示需要拦截（交由外部应用打开）
     * @param urlMapper URL 映射器，将原始 URL 转换为实际跳转 URL
     * @param pageMapper 页面映射器，用于注入 JavaScript 或修改 URL
     * @param initialUrl 初始 URL
     */
    public static void open(Context context,
                            Function<String, Boolean> urlFilter,
                            Function<String, String> urlMapper,
                            Function<String, String> pageMapper,
                            String initialUrl) {
        // The previous WebView is stopped and destroyed first, so currentWebView only ever tracks
        // the latest instance.
        destroyWebView();

        WebView webView = new WebView(context);
        // Stored before loading starts, so a later destroyWebView call also releases a view whose
        // first page is still loading.
        currentWebView = webView;

        webView.setWebViewClient(new RedirectWebViewClient(urlFilter, urlMapper, context, pageMapper));
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings s = webView.getSettings();
        // Pages are always fetched from the network and never served from the WebView cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);  // 不缓存
        s.setDomStorageEnabled(true);
        // JavaScript must stay on for the javascript: actions that pageMapper can return after a
        // page finishes.
        s.setJavaScriptEnabled(true);
        s.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.134 Safari/537.36");
        webView.loadUrl(initialUrl);
    }

    /**
     * 通过 Handler 异步打开 WebView
     * @param context 上下文
     * @param handler Handler 引用
     * @param initialUrl 初始 URL
     * @param urlFilter URL 过滤器，返回 true 表示需要拦截（交由外部应用打开）
     * @param urlMapper URL 映射器，将原始 URL 转换为实际跳转 URL
     * @param pageMapper 页面映射器，用于注入 JavaScript 或修改 URL
     */
    public static void openAsync(Context context,
                                 Handler handler,
                                 String initialUrl,
                                 Function<String, Boolean> urlFilter,
                                 Function<String, String> urlMapper,
                                 Function<String, String> pageMapper) {
        // Same setup as open(), but the WebView is created and loaded on the handler's thread.
        // Note that initialUrl is the third argument here, not the last.
        handler.post(() -> {
            destroyWebView();

            WebView webView = new WebView(context);
            currentWebView = webView;

            webView.setWebViewClient(new RedirectWebViewClient(urlFilter, urlMapper, context, pageMapper));
            webView.setWebChromeClient(new WebChromeClient());

            WebSettings s = webView.getSettings();
            s.setCacheMode(WebSettings.LOAD_NO_CACHE);  // 不缓存
            s.setDomStorageEnabled(true);
            s.setJavaScriptEnabled(true);
            s.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.134 Safari/537.36");
            webView.loadUrl(initialUrl);
        });
    }

    /**
     * 安全释放 WebView
     */
    public static void destroyWebView() {
        // The field is cleared before destroy, so a failing destroy never leaves a dead view
        // referenced. Calling this again with nothing open does nothing.
        WebView previousWebView = currentWebView;
        currentWebView = null;

        if (previousWebView == null) {
            return;
        }

        // stopLoading runs before destroy. An exception from either is logged and not rethrown.
        try {
            previousWebView.stopLoading();
            previousWebView.destroy();
        } catch (Exception e) {
            Log.w("GCFW", "释放 WebView 失败", e);
        }
    }
}
