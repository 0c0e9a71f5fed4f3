package com.zalnera.editersdk.demo;

import static com.zalnera.editersdk.demo.CloudStandIn.video;
import static com.zalnera.editersdk.demo.CloudStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalnera.editersdk.demo.control.PPYRestApi;
import com.zalnera.editersdk.demo.model.VideoItemInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PPYRestApiTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Collects one upload's progress values and its result. */
    private static class Upload implements PPYRestApi.UploadResultCallack {
        /**
         * Every progress value in the order reported, so the last value, and whether 100 appeared,
         * can be checked.
         */
        final ArrayList<Integer> mProgress = new ArrayList<Integer>();
        /**
         * Stays null until result() runs; its being set is what the waits check.
         */
        Integer mErr;
        String mResponse;

        @Override
        public void result(int errcode, String response) {
            mErr = errcode;
            mResponse = response;
        }

        @Override
        public void progress(int cur) {
            mProgress.add(cur);
        }
    }

    /**
     * Uploads path to the token URL that PPYRestApi itself builds, and returns once result() has
     * been called.
     */
    private Upload upload(String path) throws Exception {
        final Upload upload = new Upload();
        PPYRestApi.upload_file(PPYRestApi.get_upload_token_url(), path, upload);
        waitUntil(() -> upload.mErr != null);
        return upload;
    }

    @Test
    public void uploadAddsVideoThatTheNextListShows() throws Exception {
        File dir = mTemp.newFolder("cloud");
        HttpServer server = CloudStandIn.start(dir);
        try {
            // An older file already on the server; after the upload the list holds two videos,
            // with the uploaded one first.
            video(dir, "older", 5000, System.currentTimeMillis() - 3600000);
            File local = video(mTemp.getRoot(), "merged", 12000, System.currentTimeMillis());

            Upload upload = upload(local.getPath());
            assertEquals(0, upload.mErr.intValue());
            // The last progress value of a finished upload is 100.
            assertEquals(100, upload.mProgress.get(upload.mProgress.size() - 1).intValue());

            final ArrayList<ArrayList<VideoItemInfo>> list = new ArrayList<ArrayList<VideoItemInfo>>();
            PPYRestApi.get_video_list(1, 10, (errcode, response) -> list.add(response));
            waitUntil(() -> !list.isEmpty());
            assertEquals(2, list.get(0).size());
            // The upload's response text is the id the server gave the new video, as the first
            // list item shows.
            assertEquals(upload.mResponse, list.get(0).get(0).getChannelwebid());
        } finally {
            server.stop(0);
        }
    }

    /** The body is sent as it is read: while the server has not read it, progress stays under 100. */
    @Test
    public void uploadProgressFollowsWhatIsSent() throws Exception {
        CloudStandIn.host(); // before PPYRestApi is first used
        // Holds the handler before it reads the body, so the client's write gets only as far as
        // the socket buffers allow.
        final CountDownLatch read = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                read.await();
            } catch (InterruptedException e) {
                // An interrupted handler returns without replying.
                return;
            }
            exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
            byte[] reply = "{\"err\":0,\"msg\":\"ok\"}".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            File big = mTemp.newFile("big.mp4");
            try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
                // 16 << 20 bytes is 16 MiB, far more than the socket buffers hold, so the sender
                // stalls partway while the body is unread.
                file.setLength(16 << 20);
            }
            final Upload upload = new Upload();
            PPYRestApi.upload_file("http://127.0.0.1:" + server.getAddress().getPort() + "/", big.getPath(), upload);
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            // Some progress must have been reported, yet not 100, since the server has not read
            // the whole body.
            assertFalse(upload.mProgress.isEmpty() || upload.mProgress.contains(100));
            read.countDown();
            waitUntil(() -> upload.mErr != null);
            assertEquals(0, upload.mErr.intValue());
        } finally {
            // A second countDown does nothing once the latch is released, and it keeps the handler
            // from waiting forever when an assert above fails.
            read.countDown();
            server.stop(0);
        }
    }

    /**
     * An unknown id gets the server's err and msg; an upload of a missing file, or to a server that
     * is down, ends in -1 with progress 100.
     */
    @Test
    public void errorsReachTheCallbacks() throws Exception {
        File dir = mTemp.newFolder("cloud");
        HttpServer server = CloudStandIn.start(dir);
        try {
            final ArrayList<Object> play = new ArrayList<Object>();
            PPYRestApi.get_play_url("nope", (errcode, response) -> {
                play.add(errcode);
                play.add(response);
            });
            waitUntil(() -> !play.isEmpty());
            // The server's err 1 and its message for the unknown id come through unchanged.
            assertEquals(1, play.get(0));
            assertEquals("no video nope", play.get(1));

            Upload missing = upload(new File(mTemp.getRoot(), "none.mp4").getPath());
            assertEquals(-1, missing.mErr.intValue());
            // A file that does not exist reports no progress except the single final 100.
            assertEquals("[100]", missing.mProgress.toString());
        } finally {
            server.stop(0);
        }

        // The server is stopped at this point, so the upload below meets a port with nothing
        // listening.
        File local = video(mTemp.getRoot(), "merged", 12000, System.currentTimeMillis());
        Upload down = upload(local.getPath());
        assertEquals(-1, down.mErr.intValue());
        // With no server reply the response is empty rather than null.
        assertEquals("", down.mResponse);
        assertTrue(down.mProgress.contains(100));
    }
}
