/*
 * Runs HttpUtil against a local JDK HttpServer that answers with the method, Cookie header,
 * Content-Type and body it received, joined by '|'. Each request then asserts on what actually
 * went out: a plain GET with a cookie, a form-encoded POST, and a multipart POST with a file. The
 * multipart response is also read for its headers.
 */
package com.alvirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvirio.android.util.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The HTTP rules that the jobs rest on, against a server that echoes what it got. */
public class HttpUtilTest {

    @Test
    public void cookieGoesOutMultipartFileArrivesAndSetCookieComesBack() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String echo = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Every answer sets a session cookie, so the header map of the response can be
            // checked.
            exchange.getResponseHeaders().add("Set-Cookie", "VMSessId=abc; path=/");
            byte[] body = echo.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
            // The cookie given to the constructor goes out as the Cookie header on a GET.
            assertTrue(new HttpUtil("VMSessId=s1").getResponseBody(url).startsWith("GET|VMSessId=s1|"));

            Map<String, String> params = new HashMap<String, String>();
            params.put("title", "a b&c");
            String form = new HttpUtil().getResponseBody(url, params);
            // With no cookie, getFirst returns null, which the echo prints as "null"; space
            // becomes '+' and '&' becomes %26.
            assertTrue(form, form.startsWith("POST|null|application/x-www-form-urlencoded") && form.endsWith("|title=a+b%26c"));

            File video = File.createTempFile("ving", ".mp4");
            Files.write(video.toPath(), "VIDEO".getBytes());
            Map<String, File> files = new HashMap<String, File>();
            files.put("uploadedfile", video);
            // A null file entry must be left out of the multipart body entirely.
            files.put("nothing", null);
            HttpUtil.HttpResponse multi = new HttpUtil("VMSessId=s2").getResponse(url, params, files);
            assertTrue(multi.body.contains("multipart/form-data; boundary="));
            assertTrue(multi.body.contains("name=\"uploadedfile\"; filename=\"" + video.getName() + "\""));
            assertTrue(multi.body.contains("\r\n\r\nVIDEO\r\n") && multi.body.contains("name=\"title\"\r\n\r\na b&c\r\n"));
            assertFalse(multi.body.contains("name=\"nothing\""));
            // The JDK server sends header names with only the first letter capitalized, so the map
            // is read with the key "Set-cookie".
            assertEquals("VMSessId=abc; path=/", multi.headers.get("Set-cookie").get(0));
        } finally {
            server.stop(0);
        }
    }
}
