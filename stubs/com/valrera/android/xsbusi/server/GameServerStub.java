package com.valrera.android.xsbusi.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's game server and for the report collectors, which this build can't
 * have: one HTTP server on 127.0.0.1 and a free port. It keeps one player's balance and the
 * withdraw items in memory and computes each answer from the request. Requests in absolute form
 * (reached through the http.proxyHost setting) are collector reports: each is recorded as
 * "METHOD uri | User-Agent" in collected.
 */
public class GameServerStub {
    private static final Gson GSON = new Gson();

    /** The init config served on osnr/init/v1; a test may change it before the SDK loads it. */
    public final JsonObject initConfig = JsonParser.parseString("{\"luckyDrawRules\":[{\"times\":[1,3],\"startScore\":10},"
            + "{\"times\":[4,-1],\"startScore\":30}],\"forceCfgs\":[{\"times\":[1,-1],\"rate\":[3,2]}],\"combineRate\":3,"
            + "\"fullVideoCount\":5,\"optimizePop\":false,\"bidding\":true,\"showToast\":true,\"busiOpen\":true,"
            + "\"usToYnRate\":0.5,\"country\":\"13\"}").getAsJsonObject();
    /** The withdraw items: type 1 items have a residue of withdrawals left. */
    public final JsonArray withdrawItems = JsonParser.parseString("[{\"id\":1,\"type\":1,\"balance\":\"500\",\"residue\":1,"
            + "\"daysUp\":1,\"daysLogin\":2,\"totalDdays\":1},{\"id\":2,\"type\":0,\"balance\":\"1000\",\"residue\":9,"
            + "\"daysLogin\":2,\"totalDdays\":3},{\"id\":3,\"type\":0,\"balance\":\"5000\",\"residue\":9}]").getAsJsonArray();
    public final List<String> collected = new CopyOnWriteArrayList<>();
    /** When set, the next game-server request gets this HTTP status and no body. */
    public volatile int failNextStatus;

    private final HttpServer server;
    private BigDecimal balance = BigDecimal.ZERO;
    private boolean newbieRewarded;
    private final Set<String> usedAccounts = new HashSet<>();
    private boolean withdrawWaiting;

    public GameServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (exchange.getRequestURI().getHost() != null) {
            collected.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " | "
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
            send(exchange, 200, "{}");
            return;
        }
        if (failNextStatus != 0) {
            int status = failNextStatus;
            failNextStatus = 0;
            send(exchange, status, "");
            return;
        }
        JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        JsonObject data = new JsonObject();
        int code = 0;
        String msg = "";
        switch (exchange.getRequestURI().getPath().substring(1)) {
            case "osnr/init/v1":
                data = initConfig;
                break;
            case "osnr/receive/v1": {
                // draw n wins 10 * n, paid into the balance
                int count = request.get("rewardCount").getAsInt();
                data.addProperty("rewardId", 100 + count);
                data.addProperty("rewardType", 1);
                data.addProperty("rewardValue", credit(new BigDecimal(10 * count)));
                data.addProperty("balance", balance.toPlainString());
                break;
            }
            case "osnr/rewardExplain/v1":
                data.add("withdrawConfigs", withdrawItems);
                data.addProperty("titleCountConfig", "3");
                data.addProperty("dayCount", 1);
                data.addProperty("nextLevelTitleCount", 5);
                break;
            case "overs/withdraw": {
                int id = request.get("n").getAsInt();
                JsonObject item = null;
                for (JsonElement element : withdrawItems) {
                    if (element.getAsJsonObject().get("id").getAsInt() == id) {
                        item = element.getAsJsonObject();
                    }
                }
                String account = id + "/" + request.get("accountNo").getAsString();
                if (item == null) {
                    code = 100010;
                    msg = "unknown item";
                } else if (usedAccounts.contains(account)) {
                    code = 100018;
                    msg = "account already used for this item";
                } else if (withdrawWaiting) {
                    code = 100019;
                    msg = "a withdraw is still waiting";
                } else if (balance.compareTo(new BigDecimal(item.get("balance").getAsString())) < 0) {
                    code = 100020;
                    msg = "balance too low";
                } else {
                    balance = balance.subtract(new BigDecimal(item.get("balance").getAsString()));
                    item.addProperty("residue", item.get("residue").getAsInt() - 1);
                    usedAccounts.add(account);
                    withdrawWaiting = true;
                    msg = "withdraw accepted";
                }
                break;
            }
            case "osnr/gt/rpV1":
                packet(data, 50 + 10 * request.get("gateNumber").getAsInt());
                break;
            case "xigua/redpack/info/show/v1":
                packet(data, 20 * request.get("redPackType").getAsInt());
                break;
            case "osnr/gt/rdV1": {
                int gate = request.get("gateNumber").getAsInt();
                int amount = (50 + 10 * gate) * (request.get("rewardType").getAsInt() == 1 ? 3 : 1);
                claim(data, amount);
                data.addProperty("level", 1 + gate / 10);
                data.addProperty("nextLevelTitleCount", 10 - gate % 10);
                break;
            }
            case "osnr/task/draw":
                claim(data, 30 * request.get("taskId").getAsInt());
                break;
            case "xigua/redpack/info/draw":
                claim(data, 20 * request.get("redPackType").getAsInt());
                break;
            case "osnr/newer/draw":
                if (newbieRewarded) {
                    code = 100030;
                    msg = "newbie reward already received";
                } else {
                    newbieRewarded = true;
                    claim(data, 1000);
                }
                break;
            default:
                send(exchange, 404, "");
                return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        answer.add("data", code == 0 ? data : null);
        send(exchange, 200, GSON.toJson(answer));
    }

    private static void packet(JsonObject data, int amount) {
        data.addProperty("amount", String.valueOf(amount));
        data.addProperty("videoAmount", String.valueOf(amount * 3));
    }

    /** A packet worth nothing is answered without amount and balance. */
    private void claim(JsonObject data, int amount) {
        if (amount > 0) {
            data.addProperty("amount", credit(new BigDecimal(amount)));
            data.addProperty("balance", balance.toPlainString());
        }
    }

    private String credit(BigDecimal amount) {
        balance = balance.add(amount);
        return amount.toPlainString();
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
