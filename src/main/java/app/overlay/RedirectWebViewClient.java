/*
 * Routes WebView navigation through three caller-supplied functions. Each overridden navigation
 * URL is percent-decoded and tested by urlFilter. A match is rewritten by urlMapper, opened as an
 * Intent in a new task, and kept out of the WebView. When a page finishes, pageFinishedMapper may
 * name a next URL, or a javascript: action to run in the page.
 */
package app.overlay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.util.function.Function;

/**
 * 自定义 WebViewClient - 处理网页跳转和 URL 过滤
 */
public class RedirectWebViewClient extends WebViewClient {
    public final Function<String, Boolean> urlFilter;    // URL 过滤器
    public final Function<String, String> urlMapper;     // URL 映射器
    public final Function<String, String> pageFinishedMapper;  // 页面映射器
    public final Context context;

    public RedirectWebViewClient(Function<String, Boolean> urlFilter,
                                 Function<String, String> urlMapper,
                                 Context context,
                                 Function<String, String> pageFinishedMapper) {
        this.urlFilter = urlFilter;
        this.urlMapper = urlMapper;
        this.context = context;
        this.pageFinishedMapper = pageFinishedMapper;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (pageFinishedMapper == null) {
            return;
        }

        String action = pageFinishedMapper.apply(url);
        // A null or empty action means there is no follow-up for this page.
        if (action == null || action.equals("")) {
            return;
        }

        // The prefix is stripped and the script is evaluated. The result arrives JSON-encoded: a
        // non-empty string result is loaded; otherwise the whole javascript: action string is
        // loaded.
        if (action.startsWith("javascript:")) {
            // Example: for "javascript:next()", the script next() runs. If it returns the JS
            // string p2, the callback gets the JSON text "p2" and loads p2. If it returns a number
            // or undefined, the action "javascript:next()" is loaded instead.
            view.evaluateJavascript(action.substring("javascript:".length()), value -> {
                JsonElement result = JsonParser.parseString(value);
                loadUrlOrDefault(view, action, result.isJsonPrimitive() && result.getAsJsonPrimitive().isString() ? result.getAsString() : null);
            });
        } else {
            view.loadUrl(action);
        }
    }

    /**
     * URL 加载重载 - 拦截并处理 URL
     * @return true 表示已处理，false 表示继续默认加载
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        try {
            // Decoding turns %2F into / before filtering, so the filter and the mapper see plain
            // characters.
            String decoded = URLDecoder.decode(url, "UTF-8");
            // 如果符合过滤条件，则交由外部应用打开
            if (urlFilter.apply(decoded)) {
                String target = urlMapper.apply(decoded);
                Intent intent = new Intent();
                intent.setData(Uri.parse(target));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        } catch (NullPointerException ignored) {

        } catch (Exception e) {
            // Malformed percent escapes and failed activity starts are logged here. A
            // NullPointerException, such as a null Boolean from the filter, is dropped silently.
            // Either way the method returns false and the WebView loads the URL.
            Log.w("GCFW", "处理网页跳转失败", e);
        }

        // 不处理的 URL 继续在 WebView 中加载
        return false;
    }

    /**
     * A null or empty customUrl falls back to defaultUrl, so each call loads exactly one URL.
     */
    public static void loadUrlOrDefault(WebView view, String defaultUrl, String customUrl) {
        if (customUrl != null && !customUrl.equals("")) {
            view.loadUrl(customUrl);
        } else {
            view.loadUrl(defaultUrl);
        }
    }
}
