/*
 * Stands in for the Amazon EC2 service (the outside cloud API that com.belvenix.autotest.AwsHelper
 * drives with the AWS SDK to launch test servers and to end those that outlive their lifespan),
 * which can't be had here. It answers the EC2 Query API (form-encoded POST or GET, any path,
 * signatures not checked) over HTTP on loopback with the JDK's com.sun.net.httpserver:
 *
 *   Action=RunInstances        ImageId, InstanceType, MinCount, MaxCount, KeyName, UserData,
 *                              SecurityGroupId.N, InstanceInitiatedShutdownBehavior: starts
 *                              MaxCount instances in one reservation, "pending"
 *   Action=DescribeInstances   InstanceId.N and Filter.N.Name/Filter.N.Value.M (image-id,
 *                              instance-id, instance-state-name, key-name, instance-type): the
 *                              matching instances by reservation
 *   Action=TerminateInstances  InstanceId.N: each goes to "shutting-down" (answered with its
 *                              previous and current state); an unknown id is an
 *                              InvalidInstanceID.NotFound error
 *
 * Instances move on as EC2's do: a pending instance is running from the next request on, a
 * shutting-down one is terminated, and a terminated one is forgotten an hour later. Answers are
 * the 2016-11-15 API's XML documents.
 *
 * Command line: Ec2StandIn [port] (default 18093); AwsHelper reaches it through the
 * autotest.aws.ec2Endpoint setting (http://127.0.0.1:PORT). Tests start it in-process on a free
 * port with new Ec2StandIn().start(0).
 */
package com.belvenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Keeps each launched instance in one insertion-ordered map guarded by the object's lock, and
 * moves the instances along in advance, which runs first in every HTTP request and in each test
 * accessor. An instance's progress is therefore counted in requests, not in seconds. handle merges
 * the query and body parameters, picks the action from Action and turns an Ec2Error into an
 * EC2-style error document with status 400. The answers are built by hand with StringBuilder:
 * start writes the envelope, and appendInstance writes the instance item that run, describe and
 * terminate answers share.
 */
public class Ec2StandIn {

    private static final String NAMESPACE = "http://ec2.amazonaws.com/doc/2016-11-15/";
    private static final long FORGET_TERMINATED_MILLIS = 60 * 60 * 1000L;

    /** One instance: its fields, and the state it is in since when. */
    public static class Instance {
        public String instanceId;
        public String reservationId;
        public String imageId;
        public String instanceType;
        public String keyName;
        public String userData;
        public List<String> securityGroupIds = new ArrayList<String>();
        public int launchIndex;
        public Date launchTime;
        public String state;
        public long stateSince;
        public String privateIp;
    }

    private final Map<String, Instance> instances = new LinkedHashMap<String, Instance>();
    private HttpServer server;
    private int counter;

    /** Starts serving on the loopback port given (0 for a free one) and returns that port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The state of an instance ("pending", "running", ...); null for an unknown one. */
    public synchronized String getState(String instanceId) {
        advance();
        Instance instance = instances.get(instanceId);
        return instance == null ? null : instance.state;
    }

    /** The instances known, in launch order. */
    public synchronized List<Instance> getInstances() {
        advance();
        return new ArrayList<Instance>(instances.values());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            // A DryRun parameter is ignored and the action is carried out, whereas EC2 answers
            // DryRunOperation or UnauthorizedOperation without acting.
            String action = params.get("Action");
            synchronized (this) {
                advance();
                if ("RunInstances".equals(action)) answer = runInstances(params);
                else if ("DescribeInstances".equals(action)) answer = describeInstances(params);
                else if ("TerminateInstances".equals(action)) answer = terminateInstances(params);
                else throw new Ec2Error("InvalidAction", "The action " + action + " is not valid for this web service.");
            }
        } catch (Ec2Error e) {
            status = 400;
            answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Errors><Error><Code>" + e.code +
                     "</Code><Message>" + escape(e.getMessage()) + "</Message></Error></Errors><RequestID>" +
                     UUID.randomUUID() + "</RequestID></Response>";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class Ec2Error extends Exception {
        final String code;

        Ec2Error(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Moves every instance on: pending to running, shutting-down to terminated. */
    private void advance() {
        long now = System.currentTimeMillis();
        for (Iterator<Instance> i = instances.values().iterator(); i.hasNext(); ) {
            Instance instance = i.next();
            if ("pending".equals(instance.state)) setState(instance, "running", now);
            else if ("shutting-down".equals(instance.state)) setState(instance, "terminated", now);
            else if ("terminated".equals(instance.state) &&
                     now - instance.stateSince > FORGET_TERMINATED_MILLIS) i.remove();
        }
    }

    private static void setState(Instance instance, String state, long now) {
        instance.state = state;
        instance.stateSince = now;
    }

    private String runInstances(Map<String, String> params) throws Ec2Error {
        String imageId = params.get("ImageId");
        if (imageId == null || imageId.length() == 0)
            throw new Ec2Error("MissingParameter", "The request must contain the parameter ImageId");
        // A missing MinCount or MaxCount counts as 1 here, whereas EC2 rejects a RunInstances
        // request that lacks either, since both are required.
        int min = parseCount(params.get("MinCount"), "MinCount");
        int max = parseCount(params.get("MaxCount"), "MaxCount");
        if (min < 1 || max < min)
            throw new Ec2Error("InvalidParameterValue", "MinCount must be at least 1 and no more than MaxCount");

        String reservationId = "r-" + hex(++counter);
        List<Instance> started = new ArrayList<Instance>();
        long now = System.currentTimeMillis();
        for (int n = 0; n < max; n++) {
            Instance instance = new Instance();
            instance.instanceId = "i-" + hex(++counter);
            instance.reservationId = reservationId;
            // The image, key pair and security group ids are never looked up, so any values
            // launch; EC2 rejects unknown ones with errors such as InvalidAMIID.NotFound or
            // InvalidKeyPair.NotFound.
            instance.imageId = imageId;
            instance.instanceType = params.getOrDefault("InstanceType", "m1.small");
            instance.keyName = params.get("KeyName");
            instance.userData = params.get("UserData");
            instance.securityGroupIds.addAll(indexed(params, "SecurityGroupId."));
            instance.launchIndex = n;
            instance.launchTime = new Date(now);
            instance.privateIp = "10.0." + (counter / 250 % 250) + "." + (counter % 250 + 1);
            setState(instance, "pending", now);
            instances.put(instance.instanceId, instance);
            started.add(instance);
        }

        StringBuilder xml = start("RunInstancesResponse");
        // The owner id is a fixed twelve-digit value here, whereas EC2 gives the caller's account
        // id.
        xml.append("<reservationId>").append(reservationId).append("</reservationId>")
           .append("<ownerId>123456789012</ownerId><groupSet/><instancesSet>");
        for (Instance instance : started) appendInstance(xml, instance);
        xml.append("</instancesSet></RunInstancesResponse>");
        return xml.toString();
    }

    private String describeInstances(Map<String, String> params) throws Ec2Error {
        // MaxResults and NextToken are ignored, so every match comes in one answer, whereas EC2
        // pages the result when MaxResults is given.
        List<String> ids = indexed(params, "InstanceId.");
        for (String id : ids) {
            if (!instances.containsKey(id))
                throw new Ec2Error("InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
        }
        Map<String, List<String>> filters = new LinkedHashMap<String, List<String>>();
        for (int n = 1; params.containsKey("Filter." + n + ".Name"); n++) {
            filters.put(params.get("Filter." + n + ".Name"), indexed(params, "Filter." + n + ".Value."));
        }

        Map<String, List<Instance>> reservations = new LinkedHashMap<String, List<Instance>>();
        for (Instance instance : instances.values()) {
            if (!ids.isEmpty() && !ids.contains(instance.instanceId)) continue;
            if (!matches(instance, filters)) continue;
            reservations.computeIfAbsent(instance.reservationId, k -> new ArrayList<Instance>()).add(instance);
        }

        StringBuilder xml = start("DescribeInstancesResponse");
        xml.append("<reservationSet>");
        for (Map.Entry<String, List<Instance>> reservation : reservations.entrySet()) {
            xml.append("<item><reservationId>").append(reservation.getKey())
               .append("</reservationId><ownerId>123456789012</ownerId><groupSet/><instancesSet>");
            for (Instance instance : reservation.getValue()) appendInstance(xml, instance);
            xml.append("</instancesSet></item>");
        }
        xml.append("</reservationSet></DescribeInstancesResponse>");
        return xml.toString();
    }

    private static boolean matches(Instance instance, Map<String, List<String>> filters) throws Ec2Error {
        for (Map.Entry<String, List<String>> filter : filters.entrySet()) {
            String value;
            switch (filter.getKey()) {
                case "image-id": value = instance.imageId; break;
                case "instance-id": value = instance.instanceId; break;
                case "instance-state-name": value = instance.state; break;
                case "key-name": value = instance.keyName; break;
                case "instance-type": value = instance.instanceType; break;
                default:
                    // Only these five filter names are known, and any other is rejected; EC2 also
                    // accepts many more, such as availability-zone or tag:KEY.
                    throw new Ec2Error("InvalidParameterValue", "The filter '" + filter.getKey() + "' is invalid");
            }
            // Values are compared exactly, whereas EC2 also lets a filter value use the wildcards
            // * and ?.
            if (!filter.getValue().contains(value)) return false;
        }
        return true;
    }

    private String terminateInstances(Map<String, String> params) throws Ec2Error {
        List<String> ids = indexed(params, "InstanceId.");
        if (ids.isEmpty())
            throw new Ec2Error("MissingParameter", "The request must contain the parameter InstanceId");
        for (String id : ids) {
            if (!instances.containsKey(id))
                throw new Ec2Error("InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
        }
        StringBuilder xml = start("TerminateInstancesResponse");
        xml.append("<instancesSet>");
        long now = System.currentTimeMillis();
        for (String id : ids) {
            Instance instance = instances.get(id);
            String previous = instance.state;
            if (!"terminated".equals(previous)) setState(instance, "shutting-down", now);
            xml.append("<item><instanceId>").append(id).append("</instanceId>");
            appendState(xml, "currentState", instance.state);
            appendState(xml, "previousState", previous);
            xml.append("</item>");
        }
        xml.append("</instancesSet></TerminateInstancesResponse>");
        return xml.toString();
    }

    private static StringBuilder start(String element) {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(element)
            .append(" xmlns=\"").append(NAMESPACE).append("\"><requestId>").append(UUID.randomUUID())
            .append("</requestId>");
    }

    private static void appendInstance(StringBuilder xml, Instance instance) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        boolean running = "running".equals(instance.state);
        xml.append("<item><instanceId>").append(instance.instanceId).append("</instanceId>")
           .append("<imageId>").append(escape(instance.imageId)).append("</imageId>");
        appendState(xml, "instanceState", instance.state);
        xml.append("<privateDnsName>").append(running ? "ip-" + instance.privateIp.replace('.', '-') + ".ec2.internal" : "")
           .append("</privateDnsName><dnsName/>");
        if (instance.keyName != null) xml.append("<keyName>").append(escape(instance.keyName)).append("</keyName>");
        xml.append("<amiLaunchIndex>").append(instance.launchIndex).append("</amiLaunchIndex>")
           .append("<instanceType>").append(escape(instance.instanceType)).append("</instanceType>")
           .append("<launchTime>").append(iso.format(instance.launchTime)).append("</launchTime>")
           .append("<placement><availabilityZone>us-east-1a</availabilityZone><tenancy>default</tenancy></placement>")
           .append("<monitoring><state>disabled</state></monitoring>");
        if (running) xml.append("<privateIpAddress>").append(instance.privateIp).append("</privateIpAddress>");
        xml.append("<groupSet>");
        for (String group : instance.securityGroupIds) {
            xml.append("<item><groupId>").append(escape(group)).append("</groupId></item>");
        }
        xml.append("</groupSet><architecture>x86_64</architecture><rootDeviceType>ebs</rootDeviceType></item>");
    }

    private static void appendState(StringBuilder xml, String element, String state) {
        xml.append('<').append(element).append("><code>").append(stateCode(state)).append("</code><name>")
           .append(state).append("</name></").append(element).append('>');
    }

    private static int stateCode(String state) {
        switch (state) {
            case "pending": return 0;
            case "running": return 16;
            case "shutting-down": return 32;
            case "terminated": return 48;
            case "stopping": return 64;
            default: return 80;
        }
    }

    private static int parseCount(String value, String name) throws Ec2Error {
        try {
            return value == null ? 1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Ec2Error("InvalidParameterValue", "Invalid value '" + value + "' for " + name);
        }
    }

    /** The values of PREFIX1, PREFIX2, ... in order. */
    private static List<String> indexed(Map<String, String> params, String prefix) {
        List<String> values = new ArrayList<String>();
        for (int n = 1; params.containsKey(prefix + n); n++) values.add(params.get(prefix + n));
        return values;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.length() == 0) return;
        for (String pair : form.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String hex(int n) {
        return String.format("%017x", 0x0a1b2c3d4e5f60L + n);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18093;
        Ec2StandIn standIn = new Ec2StandIn();
        port = standIn.start(port);
        System.out.println("EC2 stand-in listening on http://127.0.0.1:" + port + " (autotest.aws.ec2Endpoint)");
    }
}
