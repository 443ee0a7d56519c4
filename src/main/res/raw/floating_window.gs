// 悬浮窗示例: 移动、透明度、隐藏、展开/收起、读取位置和大小
// 在脚本列表里双击本脚本的名字也会显示窗口信息
#name 悬浮窗
#on onGsEnter = fwEnter
#on onGsDoubleClick = fwInfo
移到左上方 -> fwMoveTo(200, 300)
移到屏幕中央 -> setFloatingWindowPos(0, 0)
半透明 -> setFloatingWindowAlpha(0.5)
不透明 -> setFloatingWindowAlpha(1)
隐藏 3 秒 -> fwHideAWhile(3000)
窗口信息 -> fwInfo
收起 -> setFloatingWindowExpand(false)
#js
function fwEnter() {
    log("进入悬浮窗示例");
}

// 把悬浮窗放到屏幕坐标 (sx, sy)
function fwMoveTo(sx, sy) {
    setFloatingWindowPos(sx - getScreenWidth() / 2, sy - getScreenHeight() / 2);
}

function fwHideAWhile(millis) {
    showFloatingBall(false);
    try {
        sleep(millis);
    } finally {
        // 等待被中断时也要显示回来
        showFloatingBall(true);
    }
}

function fwInfo() {
    var text = "偏移: " + getFloatingWindowX() + ", " + getFloatingWindowY()
        + "\n大小: " + getFloatingWindowWidth() + " x " + getFloatingWindowHeight()
        + "\n已展开: " + isFloatingWindowExpand();
    var rect = getFloatingWindowRect();
    if (rect) {
        text += "\n位置: (" + rect.left + ", " + rect.top + ") - (" + rect.right + ", " + rect.bottom + ")";
    }
    showToast(text);
}
