package io.github.evokelektrique.tunnelforge;

import android.app.Activity;
import android.os.Bundle;

import app.proxy2.TunnelUtils;

import channel.ResultDispatcher;
import events.MethodInvoker;

import java.util.Map;

/**
 * The app's launcher activity. Stands in for the Flutter activity (the Flutter engine is not
 * served): it opens the event channel for the Dart side and answers the Dart side's tunnel calls.
 */
public class MainActivity extends Activity {
    /** 1 while the activity is in the foreground, else 0. */
    public static int currentState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VpnTunnelEvents.channel == null) {
            VpnTunnelEvents.channel = new MethodInvoker("tunnel/events");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentState = 1;
    }

    @Override
    protected void onPause() {
        currentState = 0;
        super.onPause();
    }

    /** A call from the Dart side; the answer is delivered on the main looper. */
    public void onMethodCall(String method, Object arguments, ResultDispatcher.Result result) {
        ResultDispatcher answer = new ResultDispatcher(result);
        try {
            switch (method) {
                case "status" -> answer.success(TunnelUtils.buildStatus());
                case "stopForModeSwitch" -> answer.success(TunnelUtils.stopForModeSwitch(String.valueOf(((Map<?, ?>) arguments).get("reason"))));
                default -> answer.notImplemented();
            }
        } catch (RuntimeException e) {
            answer.error("TUNNEL_ERROR", e.getMessage(), null);
        }
    }
}
