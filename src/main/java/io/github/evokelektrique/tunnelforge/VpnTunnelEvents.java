package io.github.evokelektrique.tunnelforge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.proxy2.ConnectionTask;
import app.proxy2.LogRedactor;
import app.proxy2.NetworkUtils;

import channel.ResultDispatcher;
import events.MethodInvoker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tunnel events for the Dart side: log lines ({level, tag, message, source}, redacted) and state
 * changes, sent over the event channel on the main looper. Without a channel an event is dropped
 * and the drop is logged as "event_drop".
 */
public final class VpnTunnelEvents {
    private static final String TAG = "VpnTunnelEvents";

    /** The channel to the Dart side, set when the Dart side attaches. */
    public static volatile MethodInvoker channel;

    /** Answers of the Dart side to events: only failures are of interest, and they are logged. */
    public static final ResultDispatcher.Result invokeResult = new ResultDispatcher.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String code, String message, Object details) {
            Log.w(TAG, NetworkUtils.sanitizeForLog("event_drop reason=dart_error code=" + code + " msg=" + message));
        }

        @Override
        public void notImplemented() {
            Log.w(TAG, "event_drop reason=not_implemented");
        }
    };

    private VpnTunnelEvents() {
    }

    /** Writes the line to logcat and sends it to the Dart side. */
    public static void log(int priority, String tag, String message, String source) {
        Log.println(priority, tag, LogRedactor.redact(message));
        emit(priority, tag, message, source);
    }

    /** Sends the line to the Dart side only. */
    public static void emit(int priority, String tag, String message, String source) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("level", priority);
        event.put("tag", tag);
        event.put("message", LogRedactor.redact(message));
        event.put("source", source);
        send("log", event);
    }

    /** Sends a tunnel state change (the fields of NetworkUtils.buildTunnelEventFields). */
    public static void emitState(Map<String, ?> fields) {
        send("tunnelState", fields);
    }

    private static void send(String method, Object arguments) {
        MethodInvoker invoker = channel;
        if (invoker == null) {
            Log.w(TAG, "event_drop reason=no_listener method=" + method);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new ConnectionTask(invoker, method, arguments, 4));
    }
}
