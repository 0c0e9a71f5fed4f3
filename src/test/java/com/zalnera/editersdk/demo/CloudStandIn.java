package com.zalnera.editersdk.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.slkmedia.mediaprocesser.Mp4Header;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import videocloud.VideoCloudServer;

/**
 * The video cloud stand-in on this run's port. PPYRestApi reads ppyun.host once, so the port is
 * chosen once per JVM, before PPYRestApi is first used, and every test serves on it.
 */
final class CloudStandIn {
    static String host() throws IOException {
        synchronized (CloudStandIn.class) {
            String host = System.getProperty("ppyun.host");
            if (host == null) {
                try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                    host = "127.0.0.1:" + socket.getLocalPort();
                }
                System.setProperty("ppyun.host", host);
            }
            return host;
        }
    }

    static HttpServer start(File dir) throws IOException {
        String host = host();
        return VideoCloudServer.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)), dir);
    }

    /** Writes DIR/ID.mp4 of durationMs, dated time. */
    static File video(File dir, String id, long durationMs, long time) {
        File file = new File(dir, id + ".mp4");
        Mp4Header.write(file.getPath(), durationMs, 640, 480);
        file.setLastModified(time);
        return file;
    }

    /** Runs the main looper, without moving its clock, until done (at most 10 s). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
