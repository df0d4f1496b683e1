/*
 * Stand-in for the company directory (AppGetNodeFileListJson), the company's EDI web service
 * (its ediappservice.asmx calls), its image host (the login background) and the
 * "more applications" page: a small working HTTP server on 127.0.0.1 over an in-memory store
 * (EdiStore). The app's fixed absolute addresses reach it through an HTTP proxy setting, so
 * requests arrive with absolute URIs; it routes on the last path segment, ignoring case, and
 * takes parameters from the query and from a form (or JSON) body alike.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EdiServer {

    /** How a call answers: JSON under "AppExchange" with "ReturnMsg", JSON {"state"}, or plain text. */
    private enum Shape { EXCHANGE, STATE, TEXT }

    /** One call of the service, for the user its UserName and Pwd name (null for OPEN calls). */
    private interface Call {
        JsonObject serve(EdiStore.Params p, EdiStore.User user) throws EdiStore.Refused;
    }

    /** Calls that check their own parameters instead of UserName and Pwd. */
    private static final Set<String> OPEN = Set.of("appgetnodefilelistjson", "appgetpushmessagelooklist");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String MORE_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<title>更多应用</title></head><body><h1>更多应用</h1><ul>"
            + "<li>运费查询</li><li>网点查询</li><li>服务热线：400-000-0000</li></ul></body></html>";

    private final EdiStore store = new EdiStore();
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, Shape> shapes = new HashMap<>();
    private final HttpServer server;
    private final List<Served> served = new CopyOnWriteArrayList<>();

    /** A call served: its address (path and query, as sent) and its parameters (query and body). */
    public static final class Served {
        public final String address;
        public final Map<String, String> params;

        Served(String address, Map<String, String> params) {
            this.address = address;
            this.params = params;
        }
    }
    private byte[] background;

    private EdiServer(int port) throws IOException {
        route("AppGetNodeFileListJson", Shape.EXCHANGE, store::directory);
        route("AppLoginJson", Shape.EXCHANGE, store::login);
        route("AppGetWaybillListRecentlyJson", Shape.EXCHANGE, store::recentWaybills);
        route("AppGetWaybillListJson", Shape.EXCHANGE, store::searchWaybills);
        route("AppGetCustomerListJson", Shape.EXCHANGE, store::customers);
        route("AppReceiveWaybillJson", Shape.EXCHANGE, store::saveWaybill);
        route("AppGetBarCodeListByCodeJson", Shape.EXCHANGE, store::labels);
        route("AppReceiveBarCodeJson", Shape.STATE, store::bindBarcodes);
        route("AppGetRegionListJson", Shape.EXCHANGE, store::regions);
        route("AppGetScanStateJson", Shape.EXCHANGE, store::scanStates);
        route("AppReceiveNodeScanJson", Shape.STATE, store::nodeScan);
        route("AppGetSignErrorTypeJson", Shape.EXCHANGE, store::signErrorTypes);
        route("AppReceiveWaybillSignJson", Shape.TEXT, store::sign);
        route("AppGetTrackStateJson", Shape.EXCHANGE, store::trackTypes);
        route("AppReceiveWaybillTrackJson", Shape.STATE, store::addTrack);
        route("AppGetWaybillTrackJson", Shape.EXCHANGE, store::tracking);
        route("AppGetVehTaskListJson", Shape.EXCHANGE, store::taskList);
        route("AppGetVehTaskJson", Shape.EXCHANGE, store::task);
        route("AppGetVehTaskDtlListJson", Shape.EXCHANGE, store::taskWaybills);
        route("AppReceiveVehTaskTrackJson", Shape.STATE, store::taskAction);
        route("AppGetPushMessageLookList", Shape.EXCHANGE, store::hasUnread);
        route("AppGetPushMessageListJson", Shape.EXCHANGE, store::messages);
        route("AppUpdatePushMessageState", Shape.EXCHANGE, store::readMessage);
        route("AppReceivePositionMessageJson", Shape.STATE, store::position);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at port, or at a free port when port is 0. */
    public static EdiServer start(int port) {
        try {
            EdiServer s = new EdiServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The calls served so far, oldest first. */
    public List<Served> served() {
        return served;
    }

    public void stop() {
        server.stop(0);
    }

    private void route(String name, Shape shape, Call call) {
        calls.put(name.toLowerCase(), call);
        shapes.put(name.toLowerCase(), shape);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1).toLowerCase();
            if (calls.containsKey(name)) {
                EdiStore.Params p = params(ex);
                served.add(new Served(ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery(), p.map));
                String answer;
                synchronized (store) {
                    answer = serve(name, p);
                }
                send(ex, 200, shapes.get(name) == Shape.TEXT ? "text/plain; charset=utf-8"
                        : "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("bg_login.png")) {
                send(ex, 200, "image/png", background());
            } else if (name.equals("more.html")) {
                send(ex, 200, "text/html; charset=utf-8", MORE_PAGE.getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] image = store.image(name);
                if (image != null) {
                    send(ex, 200, "image/jpeg", image);
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", ("未知的地址: " + path).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Runs a call and words its answer, or its refusal, the way that call answers. */
    private String serve(String name, EdiStore.Params p) {
        String reason;
        JsonObject data = null;
        try {
            data = calls.get(name).serve(p, OPEN.contains(name) ? null : store.user(p));
            reason = EdiStore.OK;
        } catch (EdiStore.Refused e) {
            reason = e.getMessage();
        } catch (RuntimeException e) {
            e.printStackTrace();
            reason = "数据格式错误!";
        }
        switch (shapes.get(name)) {
        case TEXT:
            return reason;
        case STATE:
            JsonObject state = new JsonObject();
            state.addProperty("state", reason);
            return GSON.toJson(state);
        default:
            JsonObject exchange = new JsonObject();
            if (data == null || !data.has("ReturnMsg")) {
                exchange.addProperty("ReturnMsg", reason);
            }
            if (data != null) {
                for (Entry<String, JsonElement> e : data.entrySet()) {
                    exchange.add(e.getKey(), e.getValue());
                }
            }
            JsonObject root = new JsonObject();
            root.add("AppExchange", exchange);
            return GSON.toJson(root);
        }
    }

    /** The query's parameters, then the form body's; a JSON body is kept whole under "body". */
    private static EdiStore.Params params(HttpExchange ex) throws IOException {
        EdiStore.Params p = new EdiStore.Params();
        decode(ex.getRequestURI().getRawQuery(), p.map);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().contains("json")) {
                p.map.put("body", text);
            } else {
                decode(text, p.map);
            }
        }
        return p;
    }

    private static void decode(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) {
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Each answer closes its connection: no client keeps a socket to a server a test stopped.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    /** The login background: a small blue gradient PNG drawn once. */
    private synchronized byte[] background() {
        if (background == null) {
            background = EdiStore.picture("png", 90, 160, new Color(0x1E88E5), new Color(0xBBDEFB));
        }
        return background;
    }
}
