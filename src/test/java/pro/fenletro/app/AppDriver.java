package pro.fenletro.app;

import static org.junit.Assert.fail;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Launches MainActivity and calls its plugins through the bridge, as the web app does. */
final class AppDriver extends MessageHandler {

    /** One answer that went back to the web app: the resolved data, or the rejection. */
    static final class Answer {
        final boolean success;
        final JSObject data;

        Answer(boolean success, JSObject data) {
            this.success = success;
            this.data = data;
        }
    }

    final MainActivity activity;
    final Bridge bridge;
    private final Map<String, List<Answer>> answers = new ConcurrentHashMap<>();
    private int nextCallbackId;

    private AppDriver(MainActivity activity) {
        super(activity.getBridge(), activity.getBridge().getWebView(), null);
        this.activity = activity;
        this.bridge = activity.getBridge();
    }

    static AppDriver launch() {
        return new AppDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        try {
            PluginResult result = errorResult != null ? errorResult : successResult;
            JSObject data = new JSObject(result != null ? result.toString() : "{}");
            answers.computeIfAbsent(call.getCallbackId(), id -> new CopyOnWriteArrayList<>())
                    .add(new Answer(errorResult == null, data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        super.sendResponseMessage(call, successResult, errorResult);
    }

    /** Sends a call and returns its callback id; answers come through {@link #await}. */
    String send(String pluginId, String method, String json) {
        String callbackId = "cb" + (++nextCallbackId);
        try {
            bridge.callPluginMethod(pluginId, method,
                    new PluginCall(this, pluginId, callbackId, method, new JSObject(json)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return callbackId;
    }

    /** Sends a call and waits for its first answer. */
    Answer call(String pluginId, String method, String json) {
        return await(send(pluginId, method, json));
    }

    Answer await(String callbackId) {
        waitUntil(() -> !answers(callbackId).isEmpty());
        return answers(callbackId).get(0);
    }

    /** Every answer to a call so far: for an addListener call, its events. */
    List<Answer> answers(String callbackId) {
        return answers.getOrDefault(callbackId, List.of());
    }

    /** Subscribes to an event of a plugin and returns the callback id under which events arrive. */
    String listen(String pluginId, String eventName) {
        String callbackId = send(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
        waitUntil(() -> bridge.getSavedCall(callbackId) != null);
        return callbackId;
    }

    /** Runs the main looper, as Android would, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Serves body on 127.0.0.1 at /file in 64 KB chunks 2 ms apart, so the app reads them one by
     * one, honouring an open-ended Range with 206; before the chunk at the middle of the body it
     * waits until gate opens. Any other path answers 404. The Range headers seen are recorded.
     */
    static HttpServer serve(byte[] body, CountDownLatch gate, List<String> ranges) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/file")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            if (range != null) {
                ranges.add(range);
                from = Integer.parseInt(range.replaceAll("\\D", ""));
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = from; i < body.length; i += 64 * 1024) {
                    if (i == body.length / 2) {
                        gate.await(60, TimeUnit.SECONDS);
                    }
                    out.write(body, i, Math.min(64 * 1024, body.length - i));
                    out.flush();
                    Thread.sleep(2);
                }
            } catch (Exception ignored) {
                // The app closed the connection: a pause or a cancel.
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
