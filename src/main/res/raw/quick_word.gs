// 快捷短语: 点一下条目, 把这句话写进正在输入的文本框
// 用法: 先点开聊天的输入框, 再点悬浮窗里的条目(需要无障碍服务)
#name 快捷短语
#default qwInput
你好, 在吗?
收到, 马上处理。
好的, 谢谢!
我在开车, 稍后回复。
插入当前时间 -> qwInput(new Date().toLocaleString())
粘贴剪贴板 -> paste()
清空输入框 -> qwClear
点发送 -> clickText("发送")
#js
// 只写了文字的条目调用这个函数, 参数是条目文字
function qwInput(text) {
    if (!haveFocusInput()) {
        showToast("请先点一下要输入的文本框");
        return;
    }
    // 在光标处插入; 想整段覆盖可以用 setText(text)
    if (!inputText(text)) showToast("输入失败");
}

function qwClear() {
    var old = getEditText();
    if (old == null) {
        showToast("没有正在编辑的文本框");
        return;
    }
    setText("");
    log("清空了: " + old);
}
