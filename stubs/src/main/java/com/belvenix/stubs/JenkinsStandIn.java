/*
 * Stands in for a Jenkins build server (the outside CI host that com.belvenix.autotest.Jenkins and
 * JenkinsBuild drive over its REST API), which can't be had here. It serves HTTP on loopback with
 * the JDK's com.sun.net.httpserver:
 *
 *   GET  /crumbIssuer/api/xml[?xpath=...]      the CSRF crumb (the xpath is evaluated on the answer)
 *   GET  /crumbIssuer/api/json
 *   POST /job/NAME/build                        queues a build (a parameterized job takes its defaults)
 *   POST /job/NAME/buildWithParameters          queues a build of a parameterized job; "delay"
 *                                               (e.g. 30sec) sets the quiet period
 *        both answer 201 with Location: http://HOST/queue/item/ID/
 *   GET  /queue/item/ID/api/json                the queue item: waiting, blocked, then left (with its
 *                                               "executable" build, or "cancelled")
 *   POST /queue/cancelItem?id=ID                cancels a waiting item (204)
 *   GET  /job/NAME/api/json[?tree=...]          the job and its builds (url, number, queueId)
 *   GET  /job/NAME/NUMBER/api/json              the build: building, result, parameters
 *   POST /job/NAME/NUMBER/stop                  aborts a running build
 *   GET  /api/json                              the jobs
 *
 * Every POST needs the crumb (header or parameter Jenkins-Crumb) issued to the same user. With
 * users given, every request needs their basic credentials (401 when wrong, 403 when missing);
 * without, any or none are accepted.
 * Builds move on the clock: an item waits out its quiet period, then waits for the job's previous
 * build (one build per job at a time), runs for the run time and ends SUCCESS, or ABORTED when
 * stopped. Left queue items are forgotten after a while (5 minutes by default), as Jenkins does.
 *
 * Command line: JenkinsStandIn [-u user:password]... [-q quietMillis] [-r runMillis] [port [job...]]
 * where a job is NAME or NAME:PARAM=DEFAULT,PARAM2=DEFAULT2 (a parameterized job). Defaults: port
 * 18080 and the jobs "nightly" and "deploy:BRANCH=main,TARGET=staging". Tests start it in-process
 * on a free port with new JenkinsStandIn(parseJobs(...), users).start(0).
 */
package com.belvenix.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Simulates a CI server's job queue on a shared clock: every request and getBuilds first call
 * advance. advance ends builds whose run time has passed and turns queue items whose quiet period
 * is over into builds, repeating until nothing changes, so a build that ends can start the next
 * queued one in the same pass. Jobs, queue items and builds live in maps owned by the instance and
 * guarded by its lock; handle holds that lock around answer and writes the response outside it.
 * answer authenticates the caller, checks the crumb on a POST and routes by path to methods that
 * build plain maps, which jsonAnswer serializes with Jackson after an optional tree filter.
 */
public class JenkinsStandIn {

    public static final int DEFAULT_PORT = 18080;

    public static final String CRUMB_FIELD = "Jenkins-Crumb";

    private static final Pattern BUILD_PATH = Pattern.compile("/job/([^/]+)/(\\d+)(/.*)?");
    private static final Pattern JOB_PATH = Pattern.compile("/job/([^/]+)(/.*)?");
    private static final Pattern QUEUE_ITEM_PATH = Pattern.compile("/queue/item/(\\d+)(/.*)?");
    private static final Pattern TREE_ENTRY = Pattern.compile("(\\w+)(?:\\[(.*)\\])?(?:\\{(\\d*)(,)?(\\d*)\\})?");
    private static final Pattern DURATION = Pattern.compile("(\\d+)\\s*(ms|millis|s|sec|secs|second|seconds|m|min|mins|minute|minutes)?");

    private final ObjectMapper json = new ObjectMapper();

    /** job name -> the job; a job's parameters map null means it is not parameterized */
    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
    /** user name -> password; empty: security off */
    private final Map<String, String> users = new LinkedHashMap<String, String>();
    /** queue id -> item, until the item is forgotten */
    private final Map<Integer, QueueItem> queue = new LinkedHashMap<Integer, QueueItem>();

    private final String secret;
    private int nextQueueId = 1;

    private long quietMillis = 1000;
    private long runMillis = 5000;
    private long leftItemMillis = 5 * 60 * 1000;

    private HttpServer server;
    private ExecutorService executor;

    private static class Job {
        String name;
        Map<String, String> parameters;
        List<Build> builds = new ArrayList<Build>();   // newest first
        int nextBuildNumber = 1;
    }

    private static class QueueItem {
        int id;
        Job job;
        Map<String, String> parameters;
        long inQueueSince;
        long quietUntil;
        boolean cancelled;
        long leftAt = -1;
        Build build;
    }

    private static class Build {
        Job job;
        int number;
        int queueId;
        Map<String, String> parameters;
        long start;
        long end = -1;
        String result;
    }

    /**
     * @param jobs job name -> its parameters and their defaults (null: not parameterized); see parseJobs
     * @param users user name -> password; null or empty turns security off
     */
    public JenkinsStandIn(Map<String, Map<String, String>> jobs, Map<String, String> users) {
        for (Map.Entry<String, Map<String, String>> entry : jobs.entrySet()) {
            Job job = new Job();
            job.name = entry.getKey();
            job.parameters = entry.getValue() == null ? null : new LinkedHashMap<String, String>(entry.getValue());
            this.jobs.put(job.name, job);
        }
        if (users != null) this.users.putAll(users);
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        secret = hex(bytes);
    }

    /**
     * Sets how long a queued item waits (unless its request gives a delay), how long a build runs
     * and how long a left queue item stays visible, all in milliseconds.
     */
    public synchronized JenkinsStandIn setTimes(long quietMillis, long runMillis, long leftItemMillis) {
        this.quietMillis = quietMillis;
        this.runMillis = runMillis;
        this.leftItemMillis = leftItemMillis;
        return this;
    }

    /**
     * Starts serving on 127.0.0.1 at the given port (0: a free one); returns this.
     */
    public JenkinsStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "jenkins-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseURL() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * The builds of a job, newest first, each as {number, queueId, parameters, building, result};
     * null for a job it doesn't know.
     */
    public synchronized List<Map<String, Object>> getBuilds(String jobName) {
        Job job = jobs.get(jobName);
        if (job == null) return null;
        advance(System.currentTimeMillis());
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Build build : job.builds) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("number", build.number);
            map.put("queueId", build.queueId);
            map.put("parameters", new LinkedHashMap<String, String>(build.parameters));
            map.put("building", build.result == null);
            map.put("result", build.result);
            list.add(map);
        }
        return list;
    }

    /**
     * Jobs from "NAME" (not parameterized) or "NAME:PARAM=DEFAULT,PARAM2" (parameterized, the
     * default empty when not given) specs.
     */
    public static Map<String, Map<String, String>> parseJobs(String... specs) {
        Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
        for (String spec : specs) {
            int colon = spec.indexOf(':');
            if (colon < 0) {
                result.put(spec, null);
                continue;
            }
            Map<String, String> parameters = new LinkedHashMap<String, String>();
            for (String parameter : spec.substring(colon + 1).split(",")) {
                if (parameter.trim().length() == 0) continue;
                int eq = parameter.indexOf('=');
                if (eq < 0) parameters.put(parameter.trim(), "");
                else parameters.put(parameter.substring(0, eq).trim(), parameter.substring(eq + 1));
            }
            result.put(spec.substring(0, colon), parameters);
        }
        return result;
    }

    // ---- the clock ------------------------------------------------------------------------

    /**
     * Moves every queue item and build to where the clock says it is by now.
     */
    private void advance(long now) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Job job : jobs.values()) {
                for (Build build : job.builds) {
                    if (build.result == null && now >= build.start + runMillis) {
                        build.end = build.start + runMillis;
                        build.result = "SUCCESS";
                        changed = true;
                    }
                }
            }
            for (QueueItem item : queue.values()) {
                if (item.cancelled || item.build != null || now < item.quietUntil) continue;
                Build last = item.job.builds.isEmpty() ? null : item.job.builds.get(0);
                if (last != null && last.result == null) continue;   // one build of a job at a time
                Build build = new Build();
                build.job = item.job;
                build.number = item.job.nextBuildNumber++;
                build.queueId = item.id;
                build.parameters = item.parameters;
                build.start = Math.max(item.quietUntil, last == null ? 0 : last.end);
                item.job.builds.add(0, build);
                item.build = build;
                item.leftAt = build.start;
                changed = true;
            }
        }
        for (Iterator<QueueItem> i = queue.values().iterator(); i.hasNext();) {
            QueueItem item = i.next();
            if (item.leftAt >= 0 && now >= item.leftAt + leftItemMillis) i.remove();
        }
    }

    // ---- HTTP -------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Answer answer;
            synchronized (this) {
                answer = answer(exchange);
            }
            byte[] body = answer.body == null ? null : answer.body.getBytes(StandardCharsets.UTF_8);
            if (answer.contentType != null) exchange.getResponseHeaders().set("Content-Type", answer.contentType + ";charset=utf-8");
            if (answer.location != null) exchange.getResponseHeaders().set("Location", answer.location);
            if (answer.status == 401) exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Jenkins\"");
            exchange.sendResponseHeaders(answer.status, body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            byte[] body = ("Error: " + e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static class Answer {
        int status;
        String contentType;
        String body;
        String location;

        Answer(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static Answer text(int status, String message) {
        return new Answer(status, "text/plain", message);
    }

    private Answer answer(HttpExchange exchange) throws Exception {
        long now = System.currentTimeMillis();
        advance(now);

        String method = exchange.getRequestMethod().toUpperCase();
        // Jenkins tolerates the doubled slashes of URLs joined to a trailing-slash URL
        String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(method)) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
        }
        // URLs in answers are built from the request's Host header, whereas Jenkins uses its
        // configured root URL when one is set.
        String root = "http://" + host(exchange) + "/";

        String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) return text(401, "Invalid password/token for user");
        if (user.equals("anonymous") && !users.isEmpty()) return text(403, "Authentication required");

        // Every POST must carry the crumb here, whereas Jenkins lets a request authenticated with
        // an API token go without one.
        if ("POST".equals(method)) {
            String crumb = exchange.getRequestHeaders().getFirst(CRUMB_FIELD);
            if (crumb == null) crumb = params.get(CRUMB_FIELD);
            if (!crumbFor(user).equals(crumb)) return text(403, "No valid crumb was included in the request");
        }

        if (path.startsWith("/crumbIssuer/api/")) {
            if (!"GET".equals(method)) return text(405, "Method not allowed: " + method);
            return crumbAnswer(path.substring("/crumbIssuer/api/".length()), user, params);
        }
        if (path.equals("/api/json") || path.equals("")) {
            List jobList = new ArrayList();
            for (Job job : jobs.values()) {
                jobList.add(map("_class", "hudson.model.FreeStyleProject", "name", job.name,
                                "url", root + "job/" + job.name + "/"));
            }
            return jsonAnswer(map("_class", "hudson.model.Hudson", "url", root, "jobs", jobList), params);
        }
        if (path.equals("/queue/cancelItem")) {
            if (!"POST".equals(method)) return text(405, "Method not allowed: " + method);
            QueueItem item = params.get("id") == null || !params.get("id").matches("\\d+") ? null
                : queue.get(Integer.valueOf(params.get("id")));
            if (item == null) return text(404, "No queue item with id " + params.get("id"));
            if (item.build == null && !item.cancelled) {
                item.cancelled = true;
                item.leftAt = now;
                System.out.println("[jenkins stand-in] cancelled queue item " + item.id + " of " + item.job.name);
            }
            return new Answer(204, null, null);
        }
        Matcher m = QUEUE_ITEM_PATH.matcher(path);
        if (m.matches()) {
            QueueItem item = queue.get(Integer.valueOf(m.group(1)));
            if (item == null) return text(404, "No queue item with id " + m.group(1));
            if (!"/api/json".equals(m.group(2))) return text(404, "Not found: " + path);
            return jsonAnswer(queueItemJSON(item, root, now), params);
        }
        m = BUILD_PATH.matcher(path);
        if (m.matches()) {
            Job job = jobs.get(m.group(1));
            if (job == null) return text(404, "No such job: " + m.group(1));
            Build build = null;
            for (Build b : job.builds) {
                if (b.number == Integer.parseInt(m.group(2))) build = b;
            }
            if (build == null) return text(404, "No build #" + m.group(2) + " of " + job.name);
            String action = m.group(3) == null ? "" : m.group(3);
            if (action.equals("/api/json")) return jsonAnswer(buildJSON(build, root, now), params);
            if (action.equals("/stop")) {
                if (!"POST".equals(method)) return text(405, "Method not allowed: " + method);
                if (build.result == null) {
                    build.result = "ABORTED";
                    build.end = now;
                    System.out.println("[jenkins stand-in] aborted " + job.name + " #" + build.number);
                }
                return text(200, job.name + " #" + build.number + " " + build.result);
            }
            return text(404, "Not found: " + path);
        }
        m = JOB_PATH.matcher(path);
        if (m.matches()) {
            Job job = jobs.get(m.group(1));
            if (job == null) return text(404, "No such job: " + m.group(1));
            String action = m.group(2) == null ? "" : m.group(2);
            if (action.equals("/api/json")) return jsonAnswer(jobJSON(job, root), params);
            if (action.equals("/build") || action.equals("/buildWithParameters")) {
                if (!"POST".equals(method)) return text(405, "Method not allowed: " + method);
                boolean withParameters = action.equals("/buildWithParameters");
                if (withParameters && job.parameters == null) return text(400, "This build is not parameterized!");
                Map<String, String> values = new LinkedHashMap<String, String>();
                if (job.parameters != null) {
                    for (Map.Entry<String, String> definition : job.parameters.entrySet()) {
                        String received = withParameters ? params.get(definition.getKey()) : null;
                        values.put(definition.getKey(), received != null ? received : definition.getValue());
                    }
                }
                long quiet = quietMillis;
                if (params.get("delay") != null) {
                    Long delay = parseDuration(params.get("delay"));
                    if (delay == null) return text(400, "Invalid delay: " + params.get("delay"));
                    quiet = delay;
                }
                QueueItem item = new QueueItem();
                item.id = nextQueueId++;
                item.job = job;
                item.parameters = values;
                item.inQueueSince = now;
                item.quietUntil = now + quiet;
                queue.put(item.id, item);
                System.out.println("[jenkins stand-in] " + user + " queued " + job.name + " " + values +
                                   " as queue item " + item.id);
                Answer answer = new Answer(201, null, null);
                answer.location = root + "queue/item/" + item.id + "/";
                return answer;
            }
            return text(404, "Not found: " + path);
        }
        return text(404, "Not found: " + path);
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.length() > 0) return host;
        InetSocketAddress local = exchange.getLocalAddress();
        return local.getHostString() + ":" + local.getPort();
    }

    /**
     * The user the request acts as: the basic credentials' user (checked when users are
     * configured), "anonymous" without credentials; null for wrong credentials.
     */
    private String authenticate(String authorization) {
        String user = null;
        String password = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = decoded.indexOf(':');
                user = colon < 0 ? decoded : decoded.substring(0, colon);
                password = colon < 0 ? "" : decoded.substring(colon + 1);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (user == null || user.length() == 0) return "anonymous";
        if (users.isEmpty()) return user;
        // Only the configured password is accepted, whereas Jenkins also accepts a user's API
        // token in its place.
        if (!users.containsKey(user) || !users.get(user).equals(password)) return null;
        return user;
    }

    private String crumbFor(String user) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return hex(digest.digest((secret + ":" + user).getBytes(StandardCharsets.UTF_8)));
    }

    private Answer crumbAnswer(String api, String user, Map<String, String> params) throws Exception {
        String crumb = crumbFor(user);
        if (api.equals("json")) {
            return jsonAnswer(map("_class", "hudson.security.csrf.DefaultCrumbIssuer",
                                  "crumb", crumb, "crumbRequestField", CRUMB_FIELD), params);
        }
        if (!api.equals("xml")) return text(404, "Not found: " + api);
        String xml = "<defaultCrumbIssuer _class=\"hudson.security.csrf.DefaultCrumbIssuer\"><crumb>" + crumb +
                     "</crumb><crumbRequestField>" + CRUMB_FIELD + "</crumbRequestField></defaultCrumbIssuer>";
        String expression = params.get("xpath");
        if (expression == null) return new Answer(200, "application/xml", xml);

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList nodes;
        try {
            nodes = (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            // not a node set (a string, number or boolean expression): answered as plain text
            try {
                return text(200, xpath.evaluate(expression, document));
            } catch (XPathExpressionException e2) {
                return text(400, "Invalid XPath " + expression + ": " + e2.getMessage());
            }
        }
        String wrapper = params.get("wrapper");
        if (nodes.getLength() == 0 && wrapper == null) return text(404, "XPath " + expression + " didn't match");
        if (nodes.getLength() > 1 && wrapper == null) {
            return text(500, "XPath " + expression + " matched " + nodes.getLength() +
                             " nodes. Create XPath that only matches one, or use the wrapper query parameter");
        }
        StringBuilder result = new StringBuilder();
        if (wrapper != null) result.append('<').append(wrapper).append('>');
        for (int i = 0; i < nodes.getLength(); i++) result.append(serialize(nodes.item(i)));
        if (wrapper != null) result.append("</").append(wrapper).append('>');
        return new Answer(200, "application/xml", result.toString());
    }

    private static String serialize(Node node) throws Exception {
        if (node.getNodeType() != Node.ELEMENT_NODE) return node.getTextContent();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Only tree is applied; Jenkins's depth and pretty parameters are ignored, so nested objects
     * stay exactly as the builder methods made them.
     */
    private Answer jsonAnswer(Map<String, Object> value, Map<String, String> params) throws Exception {
        Object result = value;
        if (params.get("tree") != null) result = applyTree(value, params.get("tree"));
        return new Answer(200, "application/json", json.writeValueAsString(result));
    }

    // ---- JSON documents -----------------------------------------------------------------------

    private Map<String, Object> parametersAction(Map<String, String> parameters) {
        List list = new ArrayList();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            list.add(map("_class", "hudson.model.StringParameterValue", "name", entry.getKey(), "value", entry.getValue()));
        }
        return map("_class", "hudson.model.ParametersAction", "parameters", list);
    }

    private Map<String, Object> queueItemJSON(QueueItem item, String root, long now) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        String why = null;
        Build last = item.job.builds.isEmpty() ? null : item.job.builds.get(0);
        boolean left = item.cancelled || item.build != null;
        boolean blocked = !left && now >= item.quietUntil && last != null && last.result == null;
        if (left) {
            result.put("_class", "hudson.model.Queue$LeftItem");
        } else if (blocked) {
            result.put("_class", "hudson.model.Queue$BlockedItem");
            why = "Build #" + last.number + " is already in progress (ETA: " +
                  Math.max(0, last.start + runMillis - now) / 1000 + " sec)";
        } else {
            result.put("_class", "hudson.model.Queue$WaitingItem");
            why = "In the quiet period. Expires in " + Math.max(0, item.quietUntil - now) / 1000 + " sec";
        }
        List actions = new ArrayList();
        if (item.job.parameters != null) actions.add(parametersAction(item.parameters));
        result.put("actions", actions);
        result.put("blocked", blocked);
        // No item is ever buildable or stuck here, because an item goes from waiting or blocked
        // straight to left; Jenkins shows a BuildableItem with buildable true while it waits for a
        // free executor.
        result.put("buildable", false);
        result.put("id", item.id);
        result.put("inQueueSince", item.inQueueSince);
        StringBuilder paramText = new StringBuilder();
        for (Map.Entry<String, String> entry : item.parameters.entrySet()) {
            paramText.append('\n').append(entry.getKey()).append('=').append(entry.getValue());
        }
        result.put("params", paramText.toString());
        result.put("stuck", false);
        result.put("task", map("_class", "hudson.model.FreeStyleProject", "name", item.job.name,
                               "url", root + "job/" + item.job.name + "/"));
        result.put("url", "queue/item/" + item.id + "/");
        result.put("why", why);
        if (left) {
            result.put("cancelled", item.cancelled);
            result.put("executable", item.build == null ? null
                : map("_class", "hudson.model.FreeStyleBuild", "number", item.build.number,
                      "url", buildURL(item.build, root)));
        } else {
            result.put("timestamp", item.quietUntil);
        }
        return result;
    }

    private static String buildURL(Build build, String root) {
        return root + "job/" + build.job.name + "/" + build.number + "/";
    }

    private Map<String, Object> buildJSON(Build build, String root, long now) {
        List actions = new ArrayList();
        if (build.job.parameters != null) actions.add(parametersAction(build.parameters));
        // Only a subset of Jenkins's build fields is given: there is no artifacts, builtOn,
        // changeSet or executor.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("_class", "hudson.model.FreeStyleBuild");
        result.put("actions", actions);
        result.put("building", build.result == null);
        result.put("displayName", "#" + build.number);
        result.put("duration", build.result == null ? 0 : build.end - build.start);
        // The estimate is always the configured run time, whereas Jenkins derives it from earlier
        // builds of the job.
        result.put("estimatedDuration", runMillis);
        result.put("fullDisplayName", build.job.name + " #" + build.number);
        result.put("id", String.valueOf(build.number));
        result.put("number", build.number);
        result.put("queueId", build.queueId);
        result.put("result", build.result);
        result.put("timestamp", build.start);
        result.put("url", buildURL(build, root));
        return result;
    }

    private Map<String, Object> jobJSON(Job job, String root) {
        List builds = new ArrayList();
        for (Build build : job.builds) {
            builds.add(map("_class", "hudson.model.FreeStyleBuild", "number", build.number,
                           "queueId", build.queueId, "url", buildURL(build, root)));
        }
        boolean inQueue = false;
        for (QueueItem item : queue.values()) {
            if (item.job == job && item.build == null && !item.cancelled) inQueue = true;
        }
        List properties = new ArrayList();
        if (job.parameters != null) {
            List definitions = new ArrayList();
            for (Map.Entry<String, String> entry : job.parameters.entrySet()) {
                definitions.add(map("_class", "hudson.model.StringParameterDefinition", "name", entry.getKey(),
                                    "defaultParameterValue", map("_class", "hudson.model.StringParameterValue",
                                                                 "name", entry.getKey(), "value", entry.getValue())));
            }
            properties.add(map("_class", "hudson.model.ParametersDefinitionProperty", "parameterDefinitions", definitions));
        }
        // Only a subset of Jenkins's job fields is given: there is no color, healthReport,
        // lastCompletedBuild, lastSuccessfulBuild or queueItem.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("_class", "hudson.model.FreeStyleProject");
        result.put("name", job.name);
        result.put("url", root + "job/" + job.name + "/");
        result.put("buildable", true);
        result.put("builds", builds);
        result.put("inQueue", inQueue);
        result.put("lastBuild", builds.isEmpty() ? null : builds.get(0));
        result.put("nextBuildNumber", job.nextBuildNumber);
        result.put("property", properties);
        return result;
    }

    /**
     * Jenkins's tree filter: "a,b[c,d]{0,20}" keeps properties a and b, b's first 20 entries, and
     * of those c and d.
     */
    static Object applyTree(Object value, String tree) {
        if (value instanceof List) {
            List result = new ArrayList();
            for (Object item : (List) value) result.add(applyTree(item, tree));
            return result;
        }
        if (!(value instanceof Map)) return value;
        Map in = (Map) value;
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (in.containsKey("_class")) result.put("_class", in.get("_class"));
        for (String entry : splitTopLevel(tree)) {
            Matcher m = TREE_ENTRY.matcher(entry.trim());
            if (!m.matches() || !in.containsKey(m.group(1))) continue;
            Object property = in.get(m.group(1));
            if (property instanceof List && (m.group(3) != null || m.group(5) != null)) {
                List list = (List) property;
                int from = m.group(3).length() == 0 ? 0 : Integer.parseInt(m.group(3));
                int to = m.group(4) == null ? from + 1
                    : m.group(5).length() == 0 ? list.size() : Integer.parseInt(m.group(5));
                from = Math.min(from, list.size());
                to = Math.max(from, Math.min(to, list.size()));
                property = new ArrayList(list.subList(from, to));
            }
            if (m.group(2) != null) property = applyTree(property, m.group(2));
            result.put(m.group(1), property);
        }
        return result;
    }

    private static List<String> splitTopLevel(String tree) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < tree.length(); i++) {
            char c = tree.charAt(i);
            if (c == '[' || c == '{') depth++;
            else if (c == ']' || c == '}') depth--;
            else if (c == ',' && depth == 0) {
                parts.add(tree.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(tree.substring(start));
        return parts;
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return result;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (query == null || query.length() == 0) return result;
        for (String pair : query.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.put(name, value);
        }
        return result;
    }

    /**
     * Milliseconds of a Jenkins delay ("30sec", "500ms", "2min"; a bare number is seconds); null
     * when it isn't one.
     */
    static Long parseDuration(String text) {
        Matcher m = DURATION.matcher(text.trim());
        if (!m.matches()) return null;
        long amount = Long.parseLong(m.group(1));
        String unit = m.group(2) == null ? "sec" : m.group(2);
        if (unit.equals("ms") || unit.equals("millis")) return amount;
        if (unit.startsWith("m")) return amount * 60 * 1000;
        return amount * 1000;
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) result.append(String.format("%02x", b & 0xff));
        return result.toString();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> users = new LinkedHashMap<String, String>();
        long quiet = 1000;
        long run = 5000;
        int port = DEFAULT_PORT;
        List<String> jobSpecs = new ArrayList<String>();
        boolean portSeen = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-u") && i + 1 < args.length) {
                String credentials = args[++i];
                int colon = credentials.indexOf(':');
                if (colon < 0) users.put(credentials, "");
                else users.put(credentials.substring(0, colon), credentials.substring(colon + 1));
            } else if (args[i].equals("-q") && i + 1 < args.length) {
                quiet = Long.parseLong(args[++i]);
            } else if (args[i].equals("-r") && i + 1 < args.length) {
                run = Long.parseLong(args[++i]);
            } else if (args[i].startsWith("-")) {
                System.err.println("Usage: JenkinsStandIn [-u user:password]... [-q quietMillis] [-r runMillis] " +
                                   "[port [job[:PARAM=DEFAULT,...]]...]");
                System.exit(1);
            } else if (!portSeen) {
                port = Integer.parseInt(args[i]);
                portSeen = true;
            } else {
                jobSpecs.add(args[i]);
            }
        }
        if (jobSpecs.isEmpty()) {
            jobSpecs.add("nightly");
            jobSpecs.add("deploy:BRANCH=main,TARGET=staging");
        }
        JenkinsStandIn jenkins = new JenkinsStandIn(parseJobs(jobSpecs.toArray(new String[0])), users)
            .setTimes(quiet, run, 5 * 60 * 1000);
        jenkins.start(port);
        System.out.println("Jenkins stand-in listening on " + jenkins.getBaseURL() + " with jobs " + jobSpecs +
                           (users.isEmpty() ? " (security off)" : " (users " + users.keySet() + ")"));
        Thread.currentThread().join();
    }
}
