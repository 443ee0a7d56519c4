/*
 * Runs a command string through a child sh process, streaming stdout and stderr to callbacks on
 * two reader threads and then reporting the exit code. execShell blocks the calling thread until
 * sh exits, while the callbacks run on the reader threads.
 */
package ixlalor.gcfw.script;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** 命令执行器 */
public class ShellExecutor {
    public void execShell(
            String commandRaw,
            Consumer<String> stdout,
            Consumer<String> stderr,
            IntConsumer exitCodeConsumer
    ) {
        // A null command returns at once, and no callback runs.
        if (commandRaw == null) {
            return;
        }
        Log.d("GCFW", "执行命令: " + commandRaw);
        Process process = null;
        try {
            // The command goes to sh over stdin, so pipes, redirection and other shell syntax
            // work.
            process = Runtime.getRuntime().exec("sh");
            DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
            // The readers start before anything is written, so a command with large output cannot
            // fill a pipe and stall while nothing reads it.
            Thread stdoutThread = startReader(process.getInputStream(), stdout);
            Thread stderrThread = startReader(process.getErrorStream(), stderr);
            stdin.write(commandRaw.getBytes(StandardCharsets.UTF_8));
            stdin.writeBytes("\n");
            // exit makes sh end after the command, with the command's status as its exit code.
            // Both go in one flush, so a command that exits sh itself can't break the pipe first.
            stdin.writeBytes("exit\n");
            stdin.flush();
            // Closing stdin gives sh end of input in case the exit line is never reached.
            stdin.close();
            int exit = process.waitFor();
            // 回调退出码前最多各等 1 秒, 让输出线程读完
            stdoutThread.join(1000);
            stderrThread.join(1000);
            if (exitCodeConsumer != null) {
                exitCodeConsumer.accept(exit);
            }
        } catch (IOException e) {
            Log.w("GCFW", "执行命令失败: " + commandRaw, e);
            if (stderr != null) {
                stderr.accept(String.valueOf(e));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w("GCFW", "命令执行被中断: " + commandRaw, e);
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Passes output in chunks of up to 1024 chars, not lines, so a line may be split across two
     * calls; with a null consumer the stream is still drained until it ends.
     */
    public final Thread startReader(InputStream stream, Consumer<String> consumer) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                char[] buffer = new char[1024];
                int len;
                while ((len = reader.read(buffer)) > 0) {
                    if (consumer != null) {
                        consumer.accept(new String(buffer, 0, len));
                    }
                }
            } catch (IOException e) {
                Log.d("GCFW", "命令输出读取结束", e);
            }
        });
        thread.start();
        return thread;
    }
}
