// 系统功能: 全局动作、音量、剪贴板、电量、手电筒、震动
// 全局动作需要无障碍服务
#name 系统功能
返回 | performGlobalAction(1)
主页 | performGlobalAction(2)
最近任务 | performGlobalAction(3)
通知栏 | performGlobalAction(4)
锁屏 | performGlobalAction(8)
媒体音量加 -> sysVolume(10)
媒体音量减 -> sysVolume(-10)
铃声静音 -> setMute(2, true)
取消铃声静音 -> setMute(2, false)
设备状态 -> sysStatus
复制设备状态 -> setClipboard(sysStatusText())
读剪贴板 -> sysReadClipboard
打开手电筒 -> setTorchMode(true)
关闭手电筒 -> setTorchMode(false)
震动 -> vibrate(200, 255)
#js
function sysVolume(step) {
    var now = getVolume(3);
    if (now < 0) {
        showToast("读不到音量");
        return;
    }
    var next = Math.max(0, Math.min(100, now + step));
    setVolume(3, next);
    showToast("媒体音量: " + next + "%");
}

function sysStatusText() {
    return "电量 " + getBatteryLevel() + "%" + (isCharging() ? " (充电中)" : "")
        + ", 屏幕 " + getScreenWidth() + " x " + getScreenHeight()
        + ", 旋转 " + getRotation() * 90 + "°";
}

function sysStatus() {
    showToast(sysStatusText());
}

function sysReadClipboard() {
    // 后台应用读不到剪贴板: 先让悬浮窗能拿到焦点, 读完再恢复默认标志 8
    setFloatingWindowLayoutParamsFlags(32);
    try {
        sleep(300);
        showToast("剪贴板: " + getClipboard(0));
    } finally {
        setFloatingWindowLayoutParamsFlags(8);
    }
}
