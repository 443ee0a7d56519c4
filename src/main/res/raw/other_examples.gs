// 其他示例: 文件读写、网络请求、定时器、保存数据、日志(log 写到缓存目录的 script.log)
#name 其他示例
写文件 -> oeWrite
读文件 -> oeRead
网络请求 -> oeHttp("https://www.example.com")
点击计数 -> oeCount
每秒提示一次(共 5 次) -> oeTimer
#js
function oePath() { return getFilesDir() + "/demo/hello.txt"; }

function oeWrite() {
    // 上一级目录不存在时 writeFile 会自动创建
    var ok = writeFile(oePath(), "你好, " + new Date().toLocaleString());
    appendFile(oePath(), "这是追加的一行");
    showToast(ok ? "已写入 " + oePath() : "写入失败");
}

function oeRead() {
    var text = readFile(oePath());
    showToast(text == null ? "文件不存在, 先点\"写文件\"" : text);
}

function oeHttp(url) {
    httpGet(url, {"User-Agent": "gs-script"}, function (body, code) {
        showToast("状态码 " + code + ", 内容长度 " + (body == null ? 0 : String(body).length));
    }, function (error) {
        showToast("请求失败: " + error);
    });
}

function oeCount() {
    // saveConfig 存的值重启应用后还在
    var n = Number(getConfig("oeCount") || 0) + 1;
    saveConfig("oeCount", String(n));
    log("点击计数: " + n);
    showToast("第 " + n + " 次点击");
}

var oeTicks = 0;
function oeTimer() {
    oeTicks = 0;
    var id = setInterval(function () {
        oeTicks++;
        showToast("定时器第 " + oeTicks + " 次");
        if (oeTicks >= 5) clearInterval(id);
    }, 1000);
}
