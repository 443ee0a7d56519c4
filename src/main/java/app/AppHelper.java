package app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** 应用通用工具: 字符串资源、文件读写、HTTP、设置页跳转与界面辅助 */
public final class AppHelper {
    /** init 保存的应用 Context, getStringRes 用它取字符串 */
    public static Context appContext;

    private AppHelper() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getStringRes(int id, Object... args) {
        return args.length == 0 ? appContext.getString(id) : appContext.getString(id, args);
    }

    /** 读取 UTF-8 文本文件, 文件不存在时抛 FileNotFoundException */
    public static String readFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return readText(in);
        }
    }

    /** 写入 UTF-8 文本文件(覆盖), 上级目录不存在时自动创建 */
    public static void writeFile(String path, String content) throws IOException {
        makeParentDirs(new File(path));
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String readRawResource(Context context, int resId) throws IOException {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            return readText(in);
        }
    }

    /** 把 raw 资源原样写到 path, 上级目录不存在时自动创建 */
    public static void writeRawResource(Context context, int resId, String path) throws IOException {
        makeParentDirs(new File(path));
        try (InputStream in = context.getResources().openRawResource(resId);
             OutputStream out = new FileOutputStream(path)) {
            copy(in, out);
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /** 应用私有文件目录, gs/ 与 config.json 都在这里 */
    public static String getStoragePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String formatStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** httpGet 和 download 的 GET 连接: 连接超时 10 秒, 读取超时 30 秒 */
    private static HttpURLConnection openGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /** GET 请求, 返回 HTTP 200 的响应内容; 其他状态或连接失败返回 null */
    public static String httpGet(String url, String charset) {
        HttpURLConnection connection = null;
        try {
            connection = openGet(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(readBytes(in), charset);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 发一个 HTTP 请求, 返回(状态码, 响应内容); 4xx/5xx 也照常返回, 只有连接失败、超时等才抛异常。
     * 响应按 Content-Type 里的 charset 解码, 没有时用 UTF-8
     */
    public static Pair<Integer, String> httpRequest(String method, String url, Map<String, String> headers,
                                                    String body, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (stream != null) {
                try (InputStream in = stream) {
                    text = new String(readBytes(in), charsetOf(connection.getContentType()));
                }
            }
            return new Pair<>(status, text);
        } finally {
            connection.disconnect();
        }
    }

    /** 下载到 path(覆盖); 只有 HTTP 200 且完整写入才算成功, 失败不留下文件 */
    public static boolean download(String url, String path) {
        File target = new File(path);
        File temp = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = openGet(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                copy(in, out);
            }
            return temp.renameTo(target);
        } catch (IOException e) {
            return false;
        } finally {
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 逐段比较点分版本号(按数字比较, 缺的段当 0): 1.0.10 比 1.0.9 新。
     * 返回正数表示 a 较新, 负数表示 b 较新, 0 表示相同
     */
    public static int compareVersion(String a, String b) {
        String[] partsA = a.trim().split("\\.");
        String[] partsB = b.trim().split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            long numA = i < partsA.length ? Long.parseLong(partsA[i].trim()) : 0;
            long numB = i < partsB.length ? Long.parseLong(partsB[i].trim()) : 0;
            if (numA != numB) {
                return Long.compare(numA, numB);
            }
        }
        return 0;
    }

    /** 从任意 Context 打开系统设置页; withPackageUri 时带上本应用的 package: URI */
    public static void startSettings(Context context, String action, boolean withPackageUri) {
        Intent intent = new Intent(action);
        if (withPackageUri) {
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** 点击后稍等片刻重绘一次(只是排一个重绘, 不挡下一次点击) */
    public static void refreshViewDelayed(View view) {
        view.postDelayed(view::invalidate, 100);
    }

    /** 内容画到系统栏下面: 工具栏让出状态栏, 滚动区让出导航栏, 内容留在工具栏下方 */
    public static void setupEdgeToEdge(Activity activity, View scrollView, View toolbar) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        padForSystemBars(toolbar, true, false);
        padForSystemBars(scrollView, false, true);
    }

    /** 在原内边距上加系统栏的 inset: 左右总是加, 上/下按 top/bottom 决定 */
    public static void padForSystemBars(View view, boolean top, boolean bottom) {
        int left = view.getPaddingLeft();
        int topPadding = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottomPadding = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(left + bars.left, topPadding + (top ? bars.top : 0),
                    right + bars.right, bottomPadding + (bottom ? bars.bottom : 0));
            return insets;
        });
    }

    public static String readText(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    public static void makeParentDirs(File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    /** Content-Type 里的 charset, 没有时用 UTF-8 */
    public static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    return part.substring(8).replace("\"", "").trim();
                }
            }
        }
        return StandardCharsets.UTF_8.name();
    }
}
