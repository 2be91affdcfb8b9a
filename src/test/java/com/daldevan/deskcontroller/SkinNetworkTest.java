/*
 * Runs SkinNetwork's fetch, download and upload against a local HTTP server on a temporary folder.
 * Completion, progress and error are read back through NativeSide.Skin's log. Each SkinNetwork
 * gets its own handle, which is echoed in every callback, so each test knows which calls are its
 * own.
 */
package com.daldevan.deskcontroller;

import static com.daldevan.deskcontroller.DCActivityTest.received;
import static com.daldevan.deskcontroller.NetworkTest.closedPort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.SkinServer;

@RunWith(RobolectricTestRunner.class)
public class SkinNetworkTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] skin = new byte[25000]; // more than one 10240-byte buffer
    private File served;
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception
    {
        for (int i = 0; i < skin.length; i++) {
            // Gives a pattern that does not repeat every 256 bytes, so shifted or dropped buffers
            // show. For example, i = 7 gives 217 + 1 = 218, stored as -38.
            skin[i] = (byte)(i * 31 + i / 7);
        }
        served = folder.newFolder("server");
        // Port 0 picks a free port. The served folder is both where files are fetched from and
        // where uploads land.
        server = SkinServer.start(0, served);
        // Ends with a slash, so file names and context paths can be appended directly.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private static String last(List<String> calls)
    {
        // Throws IndexOutOfBoundsException on an empty list, which fails the test.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void beginHandsOverTheServedFile() throws Exception
    {
        byte[] small = { 1, 10, 45, 45, 0, -1 };
        Files.write(new File(served, "small.skin").toPath(), small);
        new SkinNetwork(7, url + "small.skin").begin();
        // begin hands the fetched bytes themselves to complete.
        assertEquals(Arrays.asList("complete(7, " + Arrays.toString(small) + ")"), received("complete"));
    }

    @Test
    public void downloadWritesFileWithProgress() throws Exception
    {
        Files.write(new File(served, "big.skin").toPath(), skin);
        File target = new File(folder.getRoot(), "downloaded.skin");
        new SkinNetwork(8, url + "big.skin").download(target.getPath());
        assertArrayEquals(skin, Files.readAllBytes(target.toPath()));
        // Progress ends with current equal to max at the file's full size. received("") matches
        // every call, so complete must come last, and it carries null because the bytes went to
        // the file.
        assertEquals("progress(8, 25000, 25000)", last(received("progress")));
        assertEquals("complete(8, null)", last(received("")));
    }

    @Test
    public void uploadStoresFileOnServer() throws Exception
    {
        File file = folder.newFile("mine.skin");
        Files.write(file.toPath(), skin);
        new SkinNetwork(9, url).upload("player@example.com", file.getPath());
        // The upload is stored on the server under the local file's name.
        assertArrayEquals(skin, Files.readAllBytes(new File(served, "mine.skin").toPath()));
        assertEquals("progress(9, 25000, 25000)", last(received("progress")));
        assertEquals("complete(9, null)", last(received("")));
    }

    @Test
    public void uploadWithLongAnswerCompletes() throws Exception
    {
        // Reads the whole upload, then answers with 20000 bytes, more than one buffer.
        server.createContext("/long", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.close();
        });
        File file = folder.newFile("mine.skin");
        Files.write(file.toPath(), skin);
        Thread upload = new Thread(() -> new SkinNetwork(10, url + "long").upload("player@example.com", file.getPath()));
        upload.setDaemon(true); // left behind if upload hangs
        upload.start();
        // Waits at most 20 seconds, so a hung upload fails the assertion instead of stopping the
        // run.
        upload.join(20000);
        assertEquals("complete(10, null)", last(received("")));
    }

    @Test
    public void failuresGiveErrorAndNoComplete() throws Exception
    {
        // Nothing listens on the port, so the fetch for handle 11 fails.
        new SkinNetwork(11, "http://127.0.0.1:" + closedPort() + "/x.skin").begin();
        // The file does not exist, so the upload for handle 12 fails.
        new SkinNetwork(12, url).upload("player@example.com", new File(folder.getRoot(), "none.skin").getPath());
        List<String> errors = received("error");
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).startsWith("error(11, ") && errors.get(1).startsWith("error(12, "));
        // Neither failure may also report completion.
        assertEquals(0, received("complete").size());
    }
}
