/*
 * Starts CarServer once per JVM as a child process, reads its port from the first line it prints,
 * and routes plain-HTTP requests through it by the JVM proxy properties, so any host name in the
 * app's URLs reaches it. The same output also supplies SMS codes. register creates users through
 * the server's own actions, and waitFor checks a condition while running the main looper.
 */
package com.example.ozs.zkdm102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;

// Runs stubs/CarServer.java as its user does and points the JVM's proxy setting at it.
class StandIn {
    static Process process;
    static BufferedReader out;
    static String port;

    static void start() throws Exception {
        if (process == null) {
            // Port argument 0 lets the server pick a free port; stderr is merged so all output
            // comes from one stream.
            process = new ProcessBuilder("java", "stubs/CarServer.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = out.readLine();
            // The port is the text after the last colon of the first printed line.
            port = line.substring(line.lastIndexOf(':') + 1);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    // The SMS code that the stand-in printed for this number
    static String code(String phone) throws Exception {
        String line;
        // Blocks on the server's output, skipping lines until the first unread SMS line for this
        // number; the code is its last word.
        while (!(line = out.readLine()).startsWith("SMS to " + phone)) {
        }
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    static JSONObject get(String action) throws Exception {
        // This host name is never looked up; the proxy properties send the request to the server.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://car.example:8088/ZKDM102/" + action).openConnection();
        return new JSONObject(new String(StreamTool.readInputStream(conn.getInputStream())));
    }

    static void register(String name, String password, String sequence, String phone) throws Exception {
        get("GetRegisterNumber.action?phone_number=" + phone);
        // Values are sent unencoded, so callers pre-encode special characters.
        assertEquals("success", get("AddRegisterMessages.action?name=" + name + "&password=" + password + "&sequence=" + sequence
                + "&phone_number=" + phone + "&verify=" + code(phone)).getString("event_case"));
    }

    // Runs the main looper until the condition holds
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks up to 300 times at 50 ms (about 15 s), running posted main-thread work between
        // checks, and fails if the condition is still false.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
