/*
 * Checks how RPCDMI decides whether it may call a method named in a DMI request. The test writes
 * an app file to a temporary folder with three rpcBindings for the same Greeter class: one listing
 * greet, one listing "*", and one without a visibleMethods block. It then points
 * apps.<app>.location at that folder with a thread-local Config override. call builds the request
 * map that RPCRequest executes and returns the response data or lets the refusal propagate as an
 * exception.
 */
package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * RPCDMI's check of an app file's rpcBindings before it calls a method: the binding is found by
 * ID or class name and the method must be listed in its visibleMethods ("*" lists all).
 */
public class RPCDMITest {

    /**
     * The target class of every binding: greet is listed in one binding, while secret is reachable
     * only through the "*" binding.
     */
    public static class Greeter {
        /**
         * The request argument is not among the DMI arguments; the expected "from <appID>" text
         * shows that RPCDMI supplies the current RPCRequest itself.
         */
        public String greet(String name, RPCRequest request) {
            return "hello " + name + " from " + request.getAppID();
        }
        public String secret() {
            return "secret";
        }
    }

    /**
     * className carries either a binding ID or a full class name; both forms are tested below.
     */
    static Object call(String appID, String serverObject, String method, Object... args) throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("is_ISC_RPC_DMI", Boolean.TRUE);
        data.put("appID", appID);
        data.put("className", serverObject);
        data.put("methodName", method);
        data.put("arguments", Arrays.asList(args));
        return new RPCRequest(data, null).execute().getData();
    }

    @Test
    public void callsOnlyMethodsListedAsVisible() throws Exception {
        ISCInit.go();
        File dir = Files.createTempDirectory("apps").toFile();
        // The nanoTime suffix gives each run its own app ID, so its bindings can't collide with
        // another app's.
        String app = "rpcdmiTest" + System.nanoTime();
        String greeter = Greeter.class.getName();
        Files.writeString(new File(dir, app + ".app.xml").toPath(), "<Application><rpcBindings>"
            + "<ServerObject ID=\"greeter\" className=\"" + greeter + "\"><visibleMethods><method name=\"greet\"/></visibleMethods></ServerObject>"
            + "<ServerObject ID=\"open\" className=\"" + greeter + "\"><visibleMethods><method name=\"*\"/></visibleMethods></ServerObject>"
            + "<ServerObject ID=\"closed\" className=\"" + greeter + "\"/>"
            + "</rpcBindings></Application>");
        // The app's location is overridden only on this thread, and the override is popped in
        // finally.
        Config.pushThreadLocal(Map.of("apps." + app + ".location", dir.getPath()));
        try {
            assertEquals("hello Ann from " + app, call(app, "greeter", "greet", "Ann"));
            // Greeter's class name matches all three bindings; the call succeeds, so the first
            // binding, which lists greet, is the one used.
            assertEquals("hello Bo from " + app, call(app, greeter, "greet", "Bo"));   // by class name: the first binding
            Exception refused = assertThrows(Exception.class, () -> call(app, "greeter", "secret"));
            assertTrue(refused.getMessage().contains("not listed in the visibleMethods block"), refused.getMessage());
            // The "*" binding opens every public method, including secret.
            assertEquals("secret", call(app, "open", "secret"));
            // A binding without a visibleMethods block refuses every method, even greet.
            assertTrue(assertThrows(Exception.class, () -> call(app, "closed", "greet", "x")).getMessage()
                .contains("does not have a visibleMethods block"));
            // An ID that matches no binding fails with the missing serverObjectConfig message.
            assertTrue(assertThrows(Exception.class, () -> call(app, "nobody", "greet", "x")).getMessage()
                .contains("does not contain a serverObjectConfig"));
        } finally {
            Config.popThreadLocal();
        }
    }
}
