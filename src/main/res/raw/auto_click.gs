// 连点器: click 的完成回调里再点一次, 一直连点到停止
// 需要先在系统设置里打开本应用的无障碍服务
// 长按悬浮球、锁屏或点"停止连点"都会停下
#name 连点器
#on onScriptsInterrupted = acStop
连点屏幕中央 -> acStart(getScreenWidth() / 2, getScreenHeight() / 2)
连点屏幕上方 -> acStart(getScreenWidth() / 2, getScreenHeight() / 4)
停止连点 -> acStop
#js
var acRunning = false;
var acX = 0;
var acY = 0;
var acCount = 0;
// 两次点击之间的间隔(毫秒)
var acInterval = 100;

function acStart(x, y) {
    if (!isAccessibilityEnabled()) {
        showToast("请先打开无障碍服务");
        return;
    }
    acX = x;
    acY = y;
    acCount = 0;
    acRunning = true;
    // 收起悬浮窗, 免得挡住要点的位置
    setFloatingWindowExpand(false);
    showToast("开始连点, 长按悬浮球停止");
    sleep(500);
    acTick();
}

function acTick() {
    if (!acRunning) return;
    acCount++;
    // 点完调用 acNext, 手势被系统取消时调用 acStop
    if (!click(acX, acY, 0, 10, "acNext", "acStop")) acStop();
}

function acNext() {
    sleep(acInterval);
    acTick();
}

function acStop() {
    if (acRunning) showToast("已停止, 共点击 " + acCount + " 次");
    acRunning = false;
}
