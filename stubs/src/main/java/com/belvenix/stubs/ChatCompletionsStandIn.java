/*
 * Stands in for an OpenAI-style chat-completions service (the outside AI host that the
 * openAIRestConnector DataSource, com.belvenix.ai.AIRestConnector, posts prompts to), which can't
 * be had here. It serves HTTP on loopback with the JDK's com.sun.net.httpserver:
 *
 *   POST BASE/chat/completions   body {model, messages: [{role, content}...], temperature?}
 *        200 {id, object: "chat.completion", created, model,
 *             choices: [{index: 0, message: {role: "assistant", content}, finish_reason: "stop"}],
 *             usage: {prompt_tokens, completion_tokens, total_tokens}}
 *        where content reports back what was sent: the model, the temperature, the number of
 *        messages and the last user message ("Received 1 message(s) for model M at temperature T.
 *        Last user message: TEXT").
 *        400 {error: {message, type: "invalid_request_error"}} for a body without a model or
 *        without messages; 401 without the key (when the stand-in was given one); 429 once the
 *        request or token budget of the current minute is spent.
 *
 * BASE is any path (e.g. /v1). Every answer carries the rate-limit headers that the service sends:
 * x-ratelimit-limit-requests, x-ratelimit-remaining-requests, x-ratelimit-reset-requests,
 * x-ratelimit-limit-tokens, x-ratelimit-remaining-tokens, x-ratelimit-reset-tokens (budgets per
 * minute; the resets as e.g. "42s"). Tokens are counted as whitespace-separated words.
 *
 * Command line: ChatCompletionsStandIn [-k apiKey] [-r requestsPerMinute] [-t tokensPerMinute] [port]
 * (defaults: no key, 60 requests, 100000 tokens, port 18081). The setting openAI.baseURL names its
 * address (http://127.0.0.1:PORT/v1). Tests start it in-process on a free port with
 * new ChatCompletionsStandIn().start(0) and read the address from baseUrl().
 */
package com.belvenix.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatCompletionsStandIn {

    public static final int DEFAULT_PORT = 18081;

    private static final long WINDOW_MILLIS = 60 * 1000;

    private final ObjectMapper json = new ObjectMapper();

    private String apiKey;
    private int requestsPerMinute = 60;
    private int tokensPerMinute = 100000;

    private long windowStart;
    private int requestsInWindow;
    private int tokensInWindow;
    private int nextId = 1;

    /** The bodies of the chat-completion requests received, oldest first. */
    private final List<Map> received = new ArrayList<Map>();

    private HttpServer server;
    private ExecutorService executor;

    /** Requires "Authorization: Bearer KEY" on every request; null: any or none is accepted. */
    public ChatCompletionsStandIn setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public ChatCompletionsStandIn setRequestsPerMinute(int requestsPerMinute) {
        this.requestsPerMinute = requestsPerMinute;
        return this;
    }

    public ChatCompletionsStandIn setTokensPerMinute(int tokensPerMinute) {
        this.tokensPerMinute = tokensPerMinute;
        return this;
    }

    /**
     * Starts serving on the loopback address; port 0 picks a free one. Returns the bound port.
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** The base address to set as openAI.baseURL, e.g. http://127.0.0.1:18081/v1 */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/v1";
    }

    /** The number of chat-completion requests received so far (refused ones included). */
    public synchronized int getRequestCount() {
        return received.size();
    }

    /** The body of the last chat-completion request received, or null. */
    public synchronized Map getLastRequest() {
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.endsWith("/chat/completions")) {
                send(exchange, 404, error("Unknown path: " + path, "invalid_request_error"), false);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("Method not allowed: " + exchange.getRequestMethod(), "invalid_request_error"), false);
            } else {
                chatCompletion(exchange);
            }
        } catch (Exception e) {
            send(exchange, 500, error(String.valueOf(e), "server_error"), false);
        } finally {
            exchange.close();
        }
    }

    private void chatCompletion(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        Map body;
        try {
            Object parsed = json.readValue(bytes, Object.class);
            body = parsed instanceof Map ? (Map) parsed : null;
        } catch (IOException e) {
            body = null;
        }
        synchronized (this) {
            received.add(body == null ? new LinkedHashMap() : body);
        }

        if (apiKey != null) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.equals("Bearer " + apiKey)) {
                send(exchange, 401, error("Incorrect API key provided.", "invalid_request_error"), true);
                return;
            }
        }
        if (body == null) {
            send(exchange, 400, error("The body is not a JSON object.", "invalid_request_error"), true);
            return;
        }
        Object model = body.get("model");
        Object messages = body.get("messages");
        if (model == null || "".equals(model)) {
            send(exchange, 400, error("You must provide a model parameter.", "invalid_request_error"), true);
            return;
        }
        if (!(messages instanceof List) || ((List) messages).isEmpty()) {
            send(exchange, 400, error("'messages' must be a non-empty array.", "invalid_request_error"), true);
            return;
        }

        int promptTokens = 0;
        String lastUserMessage = null;
        for (Object item : (List) messages) {
            if (!(item instanceof Map) || ((Map) item).get("role") == null) {
                send(exchange, 400, error("Each message needs a role and content.", "invalid_request_error"), true);
                return;
            }
            Object content = ((Map) item).get("content");
            promptTokens += countTokens(content == null ? "" : content.toString());
            if ("user".equals(((Map) item).get("role"))) lastUserMessage = content == null ? "" : content.toString();
        }
        Object temperature = body.get("temperature");
        String answer = "Received " + ((List) messages).size() + " message(s) for model " + model
                + (temperature == null ? "" : " at temperature " + temperature) + "."
                + (lastUserMessage == null ? " No user message." : " Last user message: " + lastUserMessage);
        int completionTokens = countTokens(answer);

        synchronized (this) {
            rollWindow();
            if (requestsInWindow >= requestsPerMinute || tokensInWindow + promptTokens + completionTokens > tokensPerMinute) {
                send(exchange, 429, error("Rate limit reached; retry after " + resetSeconds() + "s.", "rate_limit_error"), true);
                return;
            }
            requestsInWindow++;
            tokensInWindow += promptTokens + completionTokens;
        }

        Map message = new LinkedHashMap();
        message.put("role", "assistant");
        message.put("content", answer);
        Map choice = new LinkedHashMap();
        choice.put("index", 0);
        choice.put("message", message);
        choice.put("finish_reason", "stop");
        List choices = new ArrayList();
        choices.add(choice);
        Map usage = new LinkedHashMap();
        usage.put("prompt_tokens", promptTokens);
        usage.put("completion_tokens", completionTokens);
        usage.put("total_tokens", promptTokens + completionTokens);

        Map result = new LinkedHashMap();
        synchronized (this) {
            result.put("id", "chatcmpl-standin-" + (nextId++));
        }
        result.put("object", "chat.completion");
        result.put("created", System.currentTimeMillis() / 1000);
        result.put("model", model);
        result.put("choices", choices);
        result.put("usage", usage);
        send(exchange, 200, result, true);
    }

    private static int countTokens(String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    /** Starts a new minute once the current one is over. Call while holding the lock. */
    private void rollWindow() {
        long now = System.currentTimeMillis();
        if (now - windowStart >= WINDOW_MILLIS) {
            windowStart = now;
            requestsInWindow = 0;
            tokensInWindow = 0;
        }
    }

    private synchronized long resetSeconds() {
        long left = WINDOW_MILLIS - (System.currentTimeMillis() - windowStart);
        return Math.max(0, (left + 999) / 1000);
    }

    private static Map error(String message, String type) {
        Map detail = new LinkedHashMap();
        detail.put("message", message);
        detail.put("type", type);
        Map error = new LinkedHashMap();
        error.put("error", detail);
        return error;
    }

    private void send(HttpExchange exchange, int status, Map body, boolean rateLimitHeaders) throws IOException {
        if (rateLimitHeaders) {
            synchronized (this) {
                rollWindow();
                String reset = resetSeconds() + "s";
                exchange.getResponseHeaders().add("x-ratelimit-limit-requests", String.valueOf(requestsPerMinute));
                exchange.getResponseHeaders().add("x-ratelimit-remaining-requests",
                        String.valueOf(Math.max(0, requestsPerMinute - requestsInWindow)));
                exchange.getResponseHeaders().add("x-ratelimit-reset-requests", reset);
                exchange.getResponseHeaders().add("x-ratelimit-limit-tokens", String.valueOf(tokensPerMinute));
                exchange.getResponseHeaders().add("x-ratelimit-remaining-tokens",
                        String.valueOf(Math.max(0, tokensPerMinute - tokensInWindow)));
                exchange.getResponseHeaders().add("x-ratelimit-reset-tokens", reset);
            }
        }
        byte[] bytes = json.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        ChatCompletionsStandIn standIn = new ChatCompletionsStandIn();
        int port = DEFAULT_PORT;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("-k".equals(arg) && i + 1 < args.length) {
                standIn.setApiKey(args[++i]);
            } else if ("-r".equals(arg) && i + 1 < args.length) {
                standIn.setRequestsPerMinute(Integer.parseInt(args[++i]));
            } else if ("-t".equals(arg) && i + 1 < args.length) {
                standIn.setTokensPerMinute(Integer.parseInt(args[++i]));
            } else if (arg.matches("\\d+")) {
                port = Integer.parseInt(arg);
            } else {
                System.err.println("Usage: ChatCompletionsStandIn [-k apiKey] [-r requestsPerMinute] [-t tokensPerMinute] [port]");
                System.exit(2);
            }
        }
        standIn.start(port);
        System.out.println("Chat-completions stand-in at " + standIn.baseUrl() + "/chat/completions");
    }
}
