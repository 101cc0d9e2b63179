/*
 * Formats varied values into one string and shows it as a short toast, through one process-wide
 * shared instance. format picks a rendering for each argument by its runtime type and joins the
 * pieces with the separator field. showToast formats first, then shows the text on the main
 * thread, posting through ThreadUtil when called from another thread. The separator and tag fields
 * live on the shared instance, and getInstance resets both.
 */
package com.melmelor.util;

import android.os.Looper;
import android.widget.Toast;

import com.melmelor.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Logger {
    private String separator = " ";
    private String tag;

    /**
     * Resets separator to one space and tag to empty on every call, so a change made through an
     * earlier reference is undone for all holders.
     */
    public static Logger getInstance() {
        Logger logger = LoggerHolder.instance;
        logger.separator = " ";
        logger.tag = "";
        return logger;
    }

    private String stackTraceToString(Throwable e) {
        if (e == null) return "";
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            e.printStackTrace(new PrintStream(baos));
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so baos.toString() still returns the
            // printed trace.
            closeQuietly(baos);
        }
        return baos.toString();
    }

    /**
     * Holder idiom: the JVM creates the instance lazily and only once, on first access to this
     * nested class.
     */
    private static class LoggerHolder {
        private static final Logger instance = new Logger();
    }

    public Logger setTag(String tag) {
        return this;
    }

    public void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {}
    }

    public void log(Object... objs) {}

    public void logVerbose(Object... objs) {}

    public String format(Object... objs) {
        StringBuilder sb = new StringBuilder();
        
        for (Object obj : objs) {
            if (obj instanceof Object[]) {
                sb.append(Arrays.toString((Object[]) obj));
            } else if (obj instanceof Throwable) {
                sb.append(stackTraceToString((Throwable) obj));
            } else if (obj instanceof List) {
                sb.append("[");
                ((List<?>) obj).forEach(item -> sb.append(item.toString()).append(","));
                sb.insert(sb.length() - 1, "]");
            } else if (obj instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) obj;
                sb.append("{");
                map.keySet().forEach(key -> sb.append(key).append(":").append(map.get(key)).append(","));
                sb.insert(sb.length() - 1, "}");
            } else {
                sb.append(obj.toString());
            }
            sb.append(separator);
        }
        
        // 移除最后一个分隔符
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Formats once up front so the same text is used whether the toast is shown now or posted; the
     * toast uses the application context held by MyApp.
     */
    public void showToast(Object... objs) {
        String text = format(objs);
        if (Looper.getMainLooper().isCurrentThread()) {
            Toast.makeText(MyApp.appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            ThreadUtil.postToMain(() -> Toast.makeText(MyApp.appContext, text, Toast.LENGTH_SHORT).show());
        }
    }
}
