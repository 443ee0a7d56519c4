// 函数库: 在 #js 里写好函数, 条目按名字调用
// 所有启用的脚本共用一个 js 环境, 这里的函数别的脚本也能调用,
// 所以各脚本的函数名不要重复(重复时后面的脚本会报问题)
// 把 #ui common 改成 #ui none, 本脚本就不在悬浮窗里显示, 只当函数库用,
// 它的 #default 还会给其他没写 #default 的脚本用
#name 函数库
#ui common
#default libClickLabel
返回 -> libGlobal(1)
回到桌面 -> libGlobal(2)
点屏幕中央 -> libTapCenter
上滑一屏 -> libSwipeUp
等到出现确定再点 -> libWaitAndClick("确定", 5000)
确定
取消
跳过
#js
// 只写了文字的条目(如上面的"确定")调用 #default 函数, 参数是条目文字
function libClickLabel(text) {
    if (!clickText(text)) showToast("屏幕上没有找到: " + text);
}

function libGlobal(action) {
    if (!performGlobalAction(action)) showToast("全局动作 " + action + " 执行失败");
}

function libTapCenter() {
    setFloatingWindowExpand(false);
    sleep(300);
    clickPos(getScreenWidth() / 2, getScreenHeight() / 2);
}

function libSwipeUp() {
    var x = getScreenWidth() / 2;
    var h = getScreenHeight();
    swipe(x, h * 0.75, x, h * 0.25, 300);
}

function libWaitAndClick(text, timeout) {
    if (waitForText(text, timeout, 200)) {
        clickText(text);
    } else {
        showToast("等待超时: " + text);
    }
}
