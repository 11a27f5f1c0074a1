/*
 * Tests server scripts that are reached as RPC DMI calls. The first two tests go over HTTP: dmi
 * wraps one operation in a transaction, posts it to the running test server, and each assertion
 * looks for a substring in the returned text. The third test writes an app file to a temporary
 * directory and calls RPCDMI.execute in the same thread. A thread-local project.apps override
 * makes that file resolvable, and it must be popped, and the directory removed, in finally.
 */
package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.test.TestServer;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Server scripts reached as RPC DMI: an app file's script method and the evalServerScript builtin. */
public class ServerScriptRPCTest {

    /** Posts one DMI call to /svc/IDACall and returns the XHR response text. */
    static String dmi(String appID, String className, String methodName, String argumentsJson) throws Exception {
        // The JSON is built by concatenation, so appID, className and methodName must not contain
        // quotes or backslashes. argumentsJson is inserted unchanged and must already be a JSON
        // array.
        String transaction = "{\"transactionNum\":1,\"operations\":[{\"is_ISC_RPC_DMI\":true,\"appID\":\"" + appID
                + "\",\"className\":\"" + className + "\",\"methodName\":\"" + methodName
                + "\",\"arguments\":" + argumentsJson + "}]}";
        HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.baseUrl()
                + "/svc/IDACall?isc_rpc=1&isc_v=&isc_xhr=1").openConnection();
        // Enabling output turns the request into a POST that carries a body.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            // The body is form-encoded, so the transaction is URL-encoded under the _transaction
            // field; quotes and braces become percent escapes.
            out.write(("_transaction=" + URLEncoder.encode(transaction, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for status 400 and above, so the error stream is read instead, and
        // a failing call's text still reaches the assertion message.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void appFileScriptMethodsReturnTheirValue() throws Exception {
        // 19 + 23 gives the expected data:42. Passing the response as the message prints all of it
        // when the check fails.
        String groovy = dmi("scriptedApp", "ScriptedMath", "sum", "[19,23]");
        assertTrue(groovy.contains("data:42"), groovy);
        // A string and a number travel together in one JSON array and must both appear in the
        // returned sentence.
        String js = dmi("scriptedApp", "ScriptedMath", "describe", "[\"Koala\",4]");
        assertTrue(js.contains("Koala walks on 4 legs"), js);
        // 12 squared is 144.
        String java = dmi("scriptedApp", "ScriptedMath", "square", "[12]");
        assertTrue(java.contains("data:144"), java);
    }

    @Test
    public void evalServerScriptCapturesOutputAndReportsErrorLines() throws Exception {
        // The doubled backslash becomes a JSON \n escape, so the script has two lines: the
        // println, then 6 * 7, whose value 42 is the result. captureOutput returns the printed
        // line as well.
        String groovy = dmi("isc_builtin", "BuiltinRPC", "evalServerScript",
                "[{\"engineName\":\"groovy\",\"captureOutput\":true,\"script\":\"println 'from groovy'\\n6 * 7\"}]");
        assertTrue(groovy.contains("evalResult:42"), groovy);
        assertTrue(groovy.contains("from groovy"), groovy);

        // The imports entry lets the script name ArrayList without a package. An empty list has
        // size 0, plus 5 gives 5.
        String js = dmi("isc_builtin", "BuiltinRPC", "evalServerScript",
                "[{\"engineName\":\"javascript\",\"captureOutput\":true,\"imports\":[\"java.util.*\"],"
                        + "\"script\":\"print('from js'); new ArrayList().size() + 5\"}]");
        assertTrue(js.contains("from js"), js);
        // The 5 must be followed by a comma or a brace, so a result such as 50 or 5.0 fails; (?s)
        // lets .* cross line breaks.
        assertTrue(js.matches("(?s).*evalResult:5[,}].*"), js);

        // The third line holds the syntax error "+*", and captureOutput is left out.
        String broken = dmi("isc_builtin", "BuiltinRPC", "evalServerScript",
                "[{\"engineName\":\"groovy\",\"script\":\"def a = 1\\ndef b = 2\\ndef c = a +* b\"}]");
        assertTrue(broken.contains("status:-1") && broken.contains("script line 3, column"), broken);
    }

    @Test
    public void appFileScriptErrorsNameTheLineOfTheAppFile() throws Exception {
        // Because RPCDMI is called directly rather than through the server, the framework's
        // initialization is run in this JVM first.
        ISCInit.go();
        Path dir = Files.createTempDirectory("scriptedApp");
        Files.write(dir.resolve("brokenApp_h27.app.xml"), ("<Application>\n  <rpcBindings>\n"
                + "    <ServerObject ID=\"Broken\">\n      <visibleMethods>\n"
                + "        <method name=\"run\" language=\"groovy\"><script>\n"
                + "def a = 1\n"
                + "def b = a +* 2\n"
                + "</script></method>\n      </visibleMethods>\n    </ServerObject>\n  </rpcBindings>\n</Application>\n")
                .getBytes(StandardCharsets.UTF_8));
        // This override is visible only to this thread. It makes the appID resolve against the
        // temporary directory.
        Config.pushThreadLocal(Collections.singletonMap("project.apps", dir.toString()));
        try {
            Map data = new HashMap();
            data.put("is_ISC_RPC_DMI", true);
            data.put("appID", "brokenApp_h27");
            data.put("className", "Broken");
            data.put("methodName", "run");
            Exception e = assertThrows(Exception.class, () -> RPCDMI.execute(new RPCRequest(data, null), null, null));
            assertTrue(e.getMessage().contains("brokenApp_h27.app.xml: Broken.run() line 7,"), e.getMessage());
        } finally {
            // The pop pairs with the push above. Files are deleted before the directory, because
            // File.delete fails on a directory that is not empty.
            Config.popThreadLocal();
            for (File f : dir.toFile().listFiles()) f.delete();
            dir.toFile().delete();
        }
    }
}
