/*
 * Runs a floating overlay window from a service. The window holds a draggable icon; the panel
 * expands into a toolbar that lists script configs and the entries of the one shown, and it can
 * grow to full screen to draw labels over bounds parsed from an XML file. attach inflates the
 * layout and adds it as an application-overlay window, and detach removes it. Non-fullscreen
 * position is kept in layoutParams.x/y as offsets from the screen centre; it is clamped to the
 * screen and remapped on rotation, while in fullscreen mode only the inner drag view moves. The
 * post* methods defer work to the handler, and a night-mode change rebuilds the window while
 * keeping its position and expanded state.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.AppHelper;

import ixlalor.gcfw.R;
import ixlalor.gcfw.script.GsConfig;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 脚本入口面板：悬浮圆点，点击展开/收起脚本列表，支持拖动
 */
public class OverlayPanel {
    /**
     * Supplies the context for resources, system services and overlay permission checks.
     */
    public final Service service;
    /**
     * Every post* method, deferred dim and pending click runs through this handler.
     */
    public final Handler handler;
    /**
     * May be null; each use of it is guarded, so events and selections are dropped when it is
     * absent.
     */
    public final OverlayCallback callback;

    /**
     * Replaced on every inflateLayout with a context built from a copy of the current
     * configuration, so inflated rows pick up the current resources.
     */
    public Context context;
    public WindowManager windowManager;
    public RelativeLayout rootView;
    public RelativeLayout fullView;
    public RelativeLayout dragView;
    public ImageView iconView;
    public LinearLayout configList;
    public LinearLayout toolbar;
    public LinearLayout entryList;
    /**
     * Created once in attach and reused by recreateWindow, so the window position survives a
     * rebuild.
     */
    public WindowManager.LayoutParams layoutParams;

    /**
     * Set by attach and cleared by detach; clamping, rebuilding and postSetPosition do nothing
     * while it is false.
     */
    public boolean attached;
    /**
     * Declared volatile, so isExpanded sees the latest value when read from another thread.
     */
    public volatile boolean expanded;
    /**
     * True while the window is MATCH_PARENT; dragging then moves dragView inside the window
     * instead of moving the window.
     */
    public boolean fullscreen;
    public int screenWidth;
    public int screenHeight;
    public int statusBarHeight;
    /**
     * Night-mode bits recorded at attach time, compared by checkUiModeChange to spot a theme
     * switch.
     */
    public int uiMode;
    /**
     * Display rotation from the last updateScreenMetrics; onRotationChanged uses the old value to
     * map positions.
     */
    public int rotation;
    public DragTouchListener dragListener;

    /**
     * The config last shown in the entry list; it survives a collapse so the next expand can
     * reselect it.
     */
    public GsConfig selectedConfig;
    /**
     * The config that has received onGsEnter and not yet onGsExit; cleared when the panel
     * collapses.
     */
    public GsConfig activeConfig;
    /**
     * A config whose single click is held back for the double-tap timeout.
     */
    public GsConfig clickedConfig;
    /**
     * Uptime of the last single click, reset to 0 after a double click so a third tap cannot pair
     * with it.
     */
    public long lastClickTime;

    public OverlayPanel(Service service, Handler handler, OverlayCallback callback) {
        this.service = service;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * Callback used by the panel. dispatchEvent receives the names onGsEnter, onGsExit, onGsClick,
     * onGsDoubleClick and onGsLongClick, and onLongPress fires when the icon is held without
     * moving.
     */
    public interface OverlayCallback {
        /**
         * A null result is treated as an empty list by selectDefaultConfig.
         */
        List<GsConfig> loadConfigs();

        /**
         * A null result makes showConfigs leave the panel untouched.
         */
        List<GsConfig> writeScript(String name, String content);

        void dispatchEvent(GsConfig config, String eventName);

        void onEntrySelected(GsConfig.Entry entry);

        void onLongPress();
    }

    /**
     * Idempotent: a second call returns true without adding another window. It returns false and
     * changes nothing when overlay permission is missing. The window starts not focusable, so key
     * input keeps going to the app underneath until setWindowFlags changes it.
     */
    public boolean attach() {
        if (attached) {
            return true;
        }
        if (!Settings.canDrawOverlays(service)) {
            return false;
        }
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        updateScreenMetrics();
        // Baseline for checkUiModeChange, taken before the layout is inflated with the same
        // configuration.
        uiMode = currentUiMode();
        inflateLayout();
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        windowManager.addView(rootView, layoutParams);
        attached = true;
        return true;
    }

    /**
     * Removes the window only if it is really attached, and always resets both flags; views and
     * layoutParams are kept.
     */
    public void detach() {
        if (windowManager != null && rootView != null && rootView.isAttachedToWindow()) {
            windowManager.removeView(rootView);
        }
        attached = false;
        expanded = false;
    }

    @SuppressLint("InflateParams")
    public final void inflateLayout() {
        // A freshly inflated layout starts out of fullscreen mode, so the flag is reset to match
        // it.
        fullscreen = false;
        context = service.createConfigurationContext(new Configuration(service.getResources().getConfiguration()));
        rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.overlay_entry_panel, null);
        fullView = rootView.findViewById(R.id.fullscreen_view);
        fullView.setOnClickListener(new ActionClickListener(this));
        dragView = rootView.findViewById(R.id.drag_view);
        iconView = rootView.findViewById(R.id.entry_icon);

        dragListener = new DragTouchListener();
        iconView.setOnTouchListener(dragListener);
        iconView.setOnClickListener(new AltActionClickListener(this));
        // Dims the icon two seconds after it appears, unless it is expanded or being dragged by
        // then.
        handler.postDelayed(this::dimIconNow, 2000);

        toolbar = rootView.findViewById(R.id.toolbar);
        configList = rootView.findViewById(R.id.script_list);
        entryList = rootView.findViewById(R.id.entry_list);

        // Used later to shift label positions drawn by drawLayoutLabels.
        statusBarHeight = measureStatusBarHeight();

        // When the panel changes size, for example when the toolbar appears, the old offset may
        // now push it off screen. Clamping is posted so it runs after the layout pass, when
        // getWidth/getHeight return the new size.
        rootView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) {
                rootView.post(this::clampPosition);
            }
        });
    }

    /**
     * Moves the window, or dragView in fullscreen mode, by raw screen deltas and decides between
     * click, long press and drag when the finger lifts.
     */
    public class DragTouchListener implements View.OnTouchListener {
        /**
         * Point where the finger went down; used only to test the total travel against the touch
         * slop.
         */
        public float downRawX, downRawY;
        /**
         * Previous raw point; each move applies only the change since the previous event.
         */
        public float lastRawX, lastRawY;
        /**
         * Fractional pixels not yet applied. For example, two moves of 0.6 px apply 0 and then 1
         * px, leaving 0.2 carried over.
         */
        public float residualX, residualY;
        /**
         * Becomes true once the finger travels beyond the touch slop from the down point; it then
         * blocks both click and long press.
         */
        public boolean moved;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = lastRawX = event.getRawX();
                    downRawY = lastRawY = event.getRawY();
                    residualX = 0;
                    residualY = 0;
                    moved = false;
                    iconView.setImageAlpha(255);
                    // Returning false lets the view's own touch handling see the down event, so
                    // later events keep coming to this listener.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float deltaX = rawX - lastRawX;
                    float deltaY = rawY - lastRawY;
                    lastRawX = rawX;
                    lastRawY = rawY;
                    int slop = ViewConfiguration.get(service).getScaledTouchSlop();
                    if (!moved && (Math.abs(rawX - downRawX) > slop || Math.abs(rawY - downRawY) > slop)) {
                        moved = true;
                    }
                    float accumulatedX = residualX + deltaX;
                    float accumulatedY = residualY + deltaY;
                    // The cast truncates toward zero, so -1.5 applies -1 and keeps -0.5 as
                    // residual, just as positive values do.
                    int applyX = (int) accumulatedX;
                    int applyY = (int) accumulatedY;
                    residualX = accumulatedX - applyX;
                    residualY = accumulatedY - applyY;
                    if (applyX != 0 || applyY != 0) {
                        // Outside fullscreen the whole window moves and is clamped; inside
                        // fullscreen dragView moves freely within the window.
                        if (!fullscreen) {
                            layoutParams.x = clampX(layoutParams.x + applyX);
                            layoutParams.y = clampY(layoutParams.y + applyY);
                            windowManager.updateViewLayout(rootView, layoutParams);
                        } else {
                            dragView.setX(dragView.getX() + applyX);
                            dragView.setY(dragView.getY() + applyY);
                        }
                    }
                    // Consuming moves and the up event keeps the view from running its own click
                    // handling; clicks are performed below instead.
                    return true;
                case MotionEvent.ACTION_UP:
                    // Very short touches (under 100 ms) count as a click even if the finger moved.
                    // Longer ones count only if the finger stayed within the slop: a click below
                    // the long-press timeout, or onLongPress from that timeout on. A drag longer
                    // than 100 ms triggers neither.
                    long duration = event.getEventTime() - event.getDownTime();
                    if (duration < 100) {
                        view.performClick();
                    } else if (!moved) {
                        if (duration < ViewConfiguration.getLongPressTimeout()) {
                            view.performClick();
                        } else {
                            if (callback != null) {
                                callback.onLongPress();
                            }
                        }
                    }
                    moved = false;
                    // Dims the icon two seconds after release, as on first show.
                    handler.postDelayed(() -> dimIconNow(), 2000);
                    return true;
            }
            return false;
        }
    }

    /**
     * Keeps a centre-based offset within the screen. Example: screen 1080, view 200 gives half =
     * 540 - 100 = 440, so 500 becomes 440 and -600 becomes -440. When the view is as wide as the
     * screen or wider, half is 0 and the offset is forced to 0.
     */
    public static int clampOffset(int value, int screenSize, int viewSize) {
        int half = Math.max(0, screenSize / 2 - viewSize / 2);
        if (value < -half) {
            return -half;
        } else if (value > half) {
            return half;
        }
        return value;
    }

    public final int clampX(int x) {
        // Before inflation the view size is taken as 0, so the range is the full half screen.
        return clampOffset(x, screenWidth, rootView == null ? 0 : rootView.getWidth());
    }

    public final int clampY(int y) {
        return clampOffset(y, screenHeight, rootView == null ? 0 : rootView.getHeight());
    }

    /**
     * Re-clamps the current offsets; it does nothing while detached or fullscreen, where
     * layoutParams.x/y are not in use.
     */
    public final void clampPosition() {
        if (rootView != null && layoutParams != null && windowManager != null && attached && !fullscreen) {
            layoutParams.x = clampX(layoutParams.x);
            layoutParams.y = clampY(layoutParams.y);
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    // 将旋转后的坐标映射回自然方向坐标系；两函数互为反函数
    public static float[] rotatePoint(int rotation, int width, int height, float x, float y) {
        // Example: ROTATION_90 with width 1080 maps (640, 700) to (1080 - 700, 640) = (380, 640);
        // unrotatePoint(ROTATION_90) maps (380, 640) back to (640, 1080 - 380) = (640, 700).
        switch (rotation) {
            case Surface.ROTATION_90:
                return new float[]{width - y, x};
            case Surface.ROTATION_180:
                return new float[]{width - x, height - y};
            case Surface.ROTATION_270:
                return new float[]{y, height - x};
            default:
                return new float[]{x, y};
        }
    }

    public static float[] unrotatePoint(int rotation, int width, int height, float x, float y) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return new float[]{y, width - x};
            case Surface.ROTATION_180:
                return new float[]{width - x, height - y};
            case Surface.ROTATION_270:
                return new float[]{height - y, x};
            default:
                return new float[]{x, y};
        }
    }

    public final int currentUiMode() {
        // Keeps only the night-mode bits, so other uiMode changes do not trigger a rebuild.
        return service.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    public final void dimIconNow() {
        // Skips dimming while expanded or in the middle of a drag, so a stale delayed call cannot
        // fade an icon in use.
        if (!expanded && iconView != null && !dragListener.moved) {
            iconView.setImageAlpha(64);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isAttached() {
        return attached;
    }

    public final void setWindowFlags(int flags) {
        // Skips the window update when the flags are unchanged; the rootView check makes calls
        // before the first inflate do nothing.
        if (rootView != null && layoutParams.flags != flags) {
            layoutParams.flags = flags;
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    public final void checkUiModeChange() {
        // Skipped while fullscreen; collapseFullscreen calls this again after leaving fullscreen,
        // so a change made meanwhile is still noticed.
        if (rootView == null || !attached || fullscreen) {
            return;
        }

        int mode = currentUiMode();
        if (mode != uiMode) {
            uiMode = mode;
            // Posted so the rebuild runs after the current call returns instead of removing the
            // window in the middle of it.
            handler.post(this::recreateWindow);
        }
    }

    /**
     * Rebuilds the window with resources for the current configuration, reusing layoutParams so
     * position and flags stay the same. If the panel was expanded, the config list is reloaded and
     * the toolbar shown again; the earlier selectedConfig is reselected when still present.
     */
    public final void recreateWindow() {
        if (rootView == null || windowManager == null || !attached || fullscreen) {
            return;
        }
        boolean expand = expanded;
        windowManager.removeView(rootView);
        inflateLayout();
        windowManager.addView(rootView, layoutParams);
        expanded = false;
        if (expand) {
            selectDefaultConfig();
            expanded = true;
            toolbar.setVisibility(View.VISIBLE);
        }
        handler.postDelayed(this::dimIconNow, 2000);
    }

    public final void bindClick(View view, GsConfig config) {
        // Row clicks are split into single and double clicks. A first tap shows the config,
        // records it and schedules pendingClickTask for the double-tap timeout. A second tap on
        // the same row within that time cancels it and sends onGsDoubleClick. A tap on another row
        // first flushes the held click as onGsClick. Since showConfig runs first,
        // onGsExit/onGsEnter arrive before the click events.
        view.setOnClickListener(v -> {
            showConfig(config);
            if (clickedConfig != null && clickedConfig != config) {
                notifyConfig(clickedConfig, "onGsClick");
                clickedConfig = null;
            }
            long now = SystemClock.uptimeMillis();
            boolean doubleClick = clickedConfig == config && now - lastClickTime <= ViewConfiguration.getDoubleTapTimeout();
            lastClickTime = doubleClick ? 0 : now;
            handler.removeCallbacks(pendingClickTask);
            if (doubleClick) {
                clickedConfig = null;
                notifyConfig(config, "onGsDoubleClick");
            } else {
                clickedConfig = config;
                handler.postDelayed(pendingClickTask, ViewConfiguration.getDoubleTapTimeout());
            }
            AppHelper.refreshViewDelayed(v);
        });
        view.setOnLongClickListener(v -> {
            notifyConfig(config, "onGsLongClick");
            return true;
        });
    }

    /**
     * Sends the held single click once no second tap has arrived within the double-tap timeout.
     */
    public final Runnable pendingClickTask = () -> {
        if (clickedConfig != null) {
            notifyConfig(clickedConfig, "onGsClick");
            clickedConfig = null;
        }
    };

    /**
     * Makes the config active, which sends enter/exit events, then rebuilds the entry list. When
     * the config has issues, a row showing their count comes first, and tapping it shows every
     * issue, one per line. Each following row forwards its entry to onEntrySelected.
     */
    public final void showConfig(GsConfig config) {
        setActiveConfig(config);
        selectedConfig = config;

        entryList.removeAllViews();

        if (config.hasIssues()) {
            View item = View.inflate(context, R.layout.overlay_item, null);
            ((TextView) item.findViewById(R.id.item_title)).setText(service.getString(R.string.text_issues_found, config.getIssues().size()));
            item.setOnClickListener(v -> {
                ToastOverlay.showMessage(String.join("\n", config.getIssues()));
                AppHelper.refreshViewDelayed(v);
            });
            entryList.addView(item);
        }

        for (GsConfig.Entry entry : config.getEntries()) {
            View item = View.inflate(context, R.layout.overlay_item, null);
            ((TextView) item.findViewById(R.id.item_title)).setText(entry.getKey());
            item.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onEntrySelected(entry);
                }
                AppHelper.refreshViewDelayed(v);
            });
            entryList.addView(item);
        }
    }

    /**
     * Lets the callback write a script and return the updated config list, then rebuilds the list
     * rows. It shows the first config whose name equals the given name. If none matches, the entry
     * list keeps its previous rows.
     */
    public void showConfigs(String name, String src) {
        if (callback == null) {
            return;
        }

        List<GsConfig> list = callback.writeScript(name, src);
        if (list == null) {
            return;
        }

        configList.removeAllViews();
        populateConfigs(list);

        for (GsConfig config : list) {
            if (config.getName().equals(name)) {
                showConfig(config);
                break;
            }
        }
    }

    /**
     * Null configs are ignored, so switching from or to no config sends only one of exit/enter.
     */
    public final void notifyConfig(GsConfig config, String action) {
        if (callback != null && config != null) {
            callback.dispatchEvent(config, action);
        }
    }

    /**
     * Sends exit for the previous config before enter for the new one, and nothing when the same
     * config is shown again.
     */
    public final void setActiveConfig(GsConfig config) {
        GsConfig prev = activeConfig;
        if (prev == config) {
            return;
        }
        notifyConfig(prev, "onGsExit");
        activeConfig = config;
        notifyConfig(config, "onGsEnter");
    }

    /**
     * Collapsing sends onGsExit, clears the active config, makes the window not focusable again
     * and schedules the dim. Expanding restores full icon opacity and reloads the list. The flag
     * flips only after this work, so selectDefaultConfig runs while expanded is still false.
     */
    public final void toggleExpanded() {
        if (expanded) {
            notifyConfig(activeConfig, "onGsExit");
            activeConfig = null;
            setWindowFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            handler.postDelayed(this::dimIconNow, 2000);
        } else {
            iconView.setImageAlpha(255);
            selectDefaultConfig();
        }
        expanded = !expanded;
        toolbar.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the config rows from loadConfigs and shows a config. It keeps selectedConfig when
     * the new list contains an equal one, using the list's own instance. Otherwise it takes the
     * first config that is not marked no-UI, and shows none if every one is. Any exception is
     * shown as a toast with its stack trace rather than thrown.
     */
    public final void selectDefaultConfig() {
        configList.removeAllViews();
        try {
            List<GsConfig> list = callback == null ? null : callback.loadConfigs();
            if (list == null) {
                list = Collections.emptyList();
            }
            populateConfigs(list);

            if (selectedConfig == null || !list.contains(selectedConfig)) {
                for (GsConfig c : list) {
                    if (!c.isNoUi()) {
                        showConfig(c);
                        break;
                    }
                }
            } else {
                showConfig(list.get(list.indexOf(selectedConfig)));
            }
        } catch (Exception e) {
            ToastOverlay.showMessage(AppHelper.formatStackTrace(e));
        }
    }

    /**
     * Hides configs marked no-UI unless they have issues; configs with issues are always listed,
     * with a warning sign added to the title.
     */
    public final void populateConfigs(List<GsConfig> list) {
        for (GsConfig config : list) {
            if (!(config.isNoUi() && !config.hasIssues())) {
                View item = View.inflate(context, R.layout.overlay_item, null);
                ((TextView) item.findViewById(R.id.item_title)).setText(config.hasIssues() ? config.getTitle() + " ⚠" : config.getTitle());
                bindClick(item, config);
                configList.addView(item);
            }
        }
    }

    /**
     * Records the icon's screen position before the window grows to MATCH_PARENT at offset 0,0.
     * After the new layout, it places dragView at that position relative to the window, so the
     * icon does not jump.
     */
    public final void expandFullscreen() {
        int[] iconPos = new int[2];
        iconView.getLocationOnScreen(iconPos);
        int initWidth = rootView.getWidth();

        fullView.setVisibility(View.VISIBLE);
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowManager.updateViewLayout(rootView, layoutParams);
        fullscreen = true;

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 等到新的窗口尺寸布局完成
                if (rootView.getWidth() == initWidth) {
                    return;
                }
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] rootPos = new int[2];
                rootView.getLocationOnScreen(rootPos);
                dragView.setX(iconPos[0] - rootPos[0]);
                dragView.setY(iconPos[1] - rootPos[1]);
            }
        });
    }

    /**
     * Moves dragView back to the window origin and shrinks the window to wrap its content. Once
     * the new layout is in place, it shifts the window offsets by the distance the icon moved, so
     * it ends where it was on screen.
     */
    public final void collapseFullscreen() {
        int[] iconPos = new int[2];
        iconView.getLocationOnScreen(iconPos);

        int initWidth = rootView.getWidth();
        fullView.setVisibility(View.GONE);
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager.updateViewLayout(rootView, layoutParams);
        fullscreen = false;
        dragView.setX(0);
        dragView.setY(0);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 等到新的窗口尺寸布局完成
                if (rootView.getWidth() == initWidth) {
                    return;
                }
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] newPos = new int[2];
                iconView.getLocationOnScreen(newPos);
                layoutParams.x += iconPos[0] - newPos[0];
                layoutParams.y += iconPos[1] - newPos[1];
                windowManager.updateViewLayout(rootView, layoutParams);
            }
        });

        // Picks up a night-mode change that checkUiModeChange skipped while fullscreen.
        checkUiModeChange();
    }

    /**
     * Maps the panel's position through the natural orientation into the new rotation. Example,
     * non-fullscreen: at rotation 0 on 1080x2400 with offset (100, -500), the centre point is
     * (640, 700). unrotatePoint(ROTATION_90) gives (700, 440). On the new 2400x1080 screen the
     * offset becomes (700 - 1200, 440 - 540) = (-500, -100).
     */
    public void onRotationChanged() {
        checkUiModeChange();
        int oldWidth = screenWidth;
        int oldHeight = screenHeight;
        int oldRotation = rotation;
        updateScreenMetrics();
        // Nothing is remapped before the first metrics are known or when the rotation did not
        // change.
        if (rootView == null || oldWidth <= 0 || oldHeight <= 0 || screenWidth <= 0 || screenHeight <= 0
                || oldRotation == rotation) {
            return;
        }

        // ROTATION_0/180 下的宽高即自然方向的宽高
        boolean oldPortrait = oldRotation == Surface.ROTATION_0 || oldRotation == Surface.ROTATION_180;
        int oldPortraitW = oldPortrait ? oldWidth : oldHeight;
        int oldPortraitH = oldPortrait ? oldHeight : oldWidth;

        if (fullscreen) {
            // In fullscreen the window already covers the screen, so only dragView's coordinates
            // inside it are mapped.
            float[] portrait = rotatePoint(oldRotation, oldPortraitW, oldPortraitH, dragView.getX(), dragView.getY());
            float[] current = unrotatePoint(rotation, oldPortraitW, oldPortraitH, portrait[0], portrait[1]);
            dragView.setX(current[0]);
            dragView.setY(current[1]);
        } else {
            float cx = oldWidth / 2f;
            float cy = oldHeight / 2f;
            float portraitCx = layoutParams.x + cx;
            float portraitCy = layoutParams.y + cy;
            float[] portrait = rotatePoint(oldRotation, oldPortraitW, oldPortraitH, portraitCx, portraitCy);
            float[] current = unrotatePoint(rotation, oldPortraitW, oldPortraitH, portrait[0], portrait[1]);
            // layoutParams.x/y 是相对屏幕中心的偏移
            layoutParams.x = Math.round(current[0] - screenWidth / 2f);
            layoutParams.y = Math.round(current[1] - screenHeight / 2f);
            windowManager.updateViewLayout(rootView, layoutParams);
            // The mapped point can fall outside the new screen when the panel size differs between
            // orientations, so the offsets are clamped again.
            clampPosition();
        }
    }

    public int getDisplayRotation() {
        // Returns 0 (natural orientation) before attach.
        return windowManager == null ? 0 : windowManager.getDefaultDisplay().getRotation();
    }

    public final void updateScreenMetrics() {
        if (windowManager == null) {
            return;
        }
        // Uses the current window bounds, so the size matches the current rotation; it does
        // nothing before attach.
        Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
        screenWidth = bounds.width();
        screenHeight = bounds.height();
        rotation = windowManager.getDefaultDisplay().getRotation();
    }

    public final int measureStatusBarHeight() {
        // Looks up the system status bar dimension by name; returns 0 when it is not found.
        int resourceId = service.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? service.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public final void setWindowFlagsNow(int flags) {
        setWindowFlags(flags);
    }

    /**
     * Window flags may only be changed through the handler, so callers on other threads use this.
     */
    public void postSetFlags(final int flags) {
        handler.post(() -> setWindowFlagsNow(flags));
    }

    /**
     * Loads the labels file from the external cache directory on the handler. It does nothing when
     * the panel is not inflated or the file is missing. It switches to fullscreen first so labels
     * can cover the screen, and shows any error as a toast with its stack trace.
     */
    public void postLoadLayout() {
        handler.post(() -> {
            if (rootView == null) {
                return;
            }
            try {
                File xml = new File(service.getExternalCacheDir() + "/uix.xml");
                if (!xml.exists()) {
                    return;
                }
                if (fullView.getVisibility() == View.GONE) {
                    expandFullscreen();
                }
                drawLayoutLabels(xml);
            } catch (Exception e) {
                ToastOverlay.showMessage(AppHelper.formatStackTrace(e));
            }
        });
    }

    /**
     * INVISIBLE hides the panel but keeps the window and its layout in place.
     */
    public void postSetVisible(final boolean visible) {
        if (rootView == null) {
            return;
        }
        handler.post(() -> rootView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE));
    }

    public void postSetAlpha(final float alpha) {
        if (rootView == null) {
            return;
        }
        // Clamped to [0.2, 1], so a request of 0 gives 0.2 and 1.5 gives 1.0; the panel never
        // becomes fully transparent.
        final float value = Math.max(0.2f, Math.min(1.0f, alpha));
        handler.post(() -> rootView.setAlpha(value));
    }

    public void postSetPosition(final int x, final int y) {
        handler.post(() -> {
            // Ignored while detached or fullscreen; otherwise the requested offsets are clamped to
            // keep the panel on screen.
            if (rootView != null && windowManager != null && attached && !fullscreen) {
                layoutParams.x = clampX(x);
                layoutParams.y = clampY(y);
                windowManager.updateViewLayout(rootView, layoutParams);
            }
        });
    }

    public void postSetExpanded(final boolean expand) {
        handler.post(() -> {
            // Toggles only when the state differs, so repeating a request does nothing.
            if (rootView != null && expand != isExpanded()) {
                toggleExpanded();
            }
        });
    }

    /**
     * Replaces all labels with one per node element that has both bounds and resource-id
     * attributes. Each label is sized to its bounds and shifted up by the status bar height.
     * Bounds such as "[0,72][1080,200]" become "0 72 1080 200", the form Rect.unflattenFromString
     * reads. The label text is the part of the id after its last slash, so "pkg:id/ok_button"
     * shows as "ok_button".
     */
    public final void drawLayoutLabels(File xml) throws IOException, SAXException, ParserConfigurationException {
        fullView.removeAllViews();
        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        try {
            parser.parse(xml, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // A bad node is logged and skipped, so one failure does not stop the remaining
                    // labels.
                    try {
                        if (!qName.equals("node")) {
                            return;
                        }
                        String bounds = attributes.getValue("bounds");
                        String id = attributes.getValue("resource-id");
                        if (bounds == null || id == null) {
                            return;
                        }
                        bounds = bounds.replace(',', ' ');
                        bounds = bounds.replaceAll("]\\[", " ").replaceAll("[\\[\\]]", "");
                        Rect rect = Rect.unflattenFromString(bounds);
                        if (rect == null) {
                            return;
                        }
                        TextView textView = (TextView) View.inflate(context, R.layout.overlay_label, null);
                        textView.setX(rect.left);
                        textView.setY(rect.top - statusBarHeight);
                        textView.setWidth(rect.width());
                        textView.setHeight(rect.height());
                        id = id.contains("/") ? id.substring(id.lastIndexOf('/') + 1) : id;
                        textView.setText(id);
                        fullView.addView(textView);
                    } catch (Exception e) {
                        Log.d("GCFW", "绘制布局标签失败", e);
                    }
                }
            });
        } catch (SAXException e) {
            // A file that does not parse as XML gives a toast instead of an exception; IOException
            // still propagates to the caller.
            ToastOverlay.showMessage(service.getString(R.string.text_uix_not_available));
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Returns 0 before inflation, and also before the first layout pass.
     */
    public int getViewWidth() {
        return rootView == null ? 0 : rootView.getWidth();
    }

    public int getViewHeight() {
        return rootView == null ? 0 : rootView.getHeight();
    }

    /**
     * Offset from the screen centre, not an absolute coordinate; 0 before attach.
     */
    public int getWindowX() {
        return layoutParams == null ? 0 : layoutParams.x;
    }

    public int getWindowY() {
        return layoutParams == null ? 0 : layoutParams.y;
    }

    /**
     * Returns {left, top, right, bottom} in screen pixels, or null when not inflated or detached.
     */
    public int[] getBoundsOnScreen() {
        if (rootView == null || !attached) {
            return null;
        }
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);
        return new int[]{
                location[0],
                location[1],
                location[0] + rootView.getWidth(),
                location[1] + rootView.getHeight()
        };
    }
}
