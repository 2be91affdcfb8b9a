/*
 * Performs blocking HTTP transfers against one fixed URL and reports the outcome to native code
 * through callbacks tagged with an opaque handle. begin reads the response into memory, download
 * streams it to a file, and upload posts a mail value and a file as a multipart form. Each one
 * connects through createConnection and ends with either complete or error, then disconnects.
 */
package com.daldevan.deskcontroller;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SkinNetwork {
    /**
     * Passed back unchanged as the first argument of every native callback.
     */
    private long _handle;
    private String url;

    public SkinNetwork(long handle, String url) {
        _handle = handle;
        this.url = url;
    }

    /**
     * Redirects are not followed, so a 3xx reply is read as it stands. Input is enabled because
     * every caller reads the response.
     */
    private HttpURLConnection createConnection() throws Exception {
        HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoInput(true);
        return conn;
    }

    /**
     * complete carries the body for begin and null for download and upload; progress gives bytes
     * done against the expected total.
     */
    private native void complete(long handle, byte[] data);
    private native void progress(long handle, int current, int max);
    private native void error(long handle, String message);

    public void begin() {
        HttpURLConnection conn = null;
        try {
            conn = createConnection();
            conn.connect();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads until -1 marks end of stream, so the whole body is held in memory.
            byte[] b = new byte[10240];
            for(;;) {
                int r = in.read(b, 0, b.length);
                if(r == -1) {
                    break;
                }
                baos.write(b, 0, r);
            }
            complete(_handle, baos.toByteArray());
        }
        catch(Exception e) {
            // An HTTP error status makes getInputStream throw, so it lands here; the message
            // passed on may be null.
            error(_handle, e.getMessage());
        }
        finally {
            if(conn != null) {
                try {
                    conn.disconnect();
                }
                catch(Exception e2) {
                    // don't care
                }
            }
        }
    }

    public void download(String filepath) {
        HttpURLConnection conn = null;
        FileOutputStream out = null;
        try {
            conn = createConnection();
            conn.connect();
            out = new FileOutputStream(filepath);
            InputStream in = conn.getInputStream();
            byte[] b = new byte[10240];
            int sum = 0;
            // This is -1 when the server sends no length, so progress then gets a max of -1.
            final int total = conn.getContentLength();
            for(;;) {
                int r = in.read(b, 0, b.length);
                if(r == -1) {
                    break;
                }
                out.write(b, 0, r);
                sum += r;
                // Reported once per chunk. For a 25000-byte body read in full chunks, current goes
                // 10240, 20480, 25000.
                progress(_handle, sum, total);
            }
            complete(_handle, null);
        }
        catch(Exception e) {
            error(_handle, e.getMessage());
        }
        finally {
            if(conn != null) {
                try {
                    conn.disconnect();
                }
                catch(Exception e2) {
                    // don't care
                }
            }

            // A partly written file stays on disk after a failure.
            if(out != null) {
                try {
                    out.close();
                }
                catch(Exception e) {
                    // better, totally ignore
                }
            }
        }
    }

    private static final String BOUNDARY = "--------------deskcontrollerboundary";

    /**
     * The body is assembled by hand so its length is known before sending, and the file can then
     * be streamed instead of buffered. The filename is the text after the last slash, or the whole
     * path if there is none.
     */
    public void upload(String mail, String filepath) {
        String filename = filepath.substring(filepath.lastIndexOf("/") + 1);

        HttpURLConnection conn = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(filepath);
            final int binaryLength = (int)fin.getChannel().size();

            byte[] mailPart = ("----------------deskcontrollerboundary\n" +
                    "Content-Disposition: form-data; name=\"mail\"\n" +
                    "Content-Type: text/plain\n" +
                    "\n" +
                    mail + "\n").getBytes("UTF-8");

            byte[] filePart = ("----------------deskcontrollerboundary\n" +
                    "Content-Disposition: form-data; name=\"skinfile\"; filename=\"" + filename + "\"\n" +
                    "Content-Type: application/octet-stream\n" +
                    "Content-Transfer-Encoding: binary\n" +
                    "\n").getBytes("UTF-8");

            byte[] postfix = "\n----------------deskcontrollerboundary--\n".getBytes("UTF-8");

            // Example: a 300-byte mail part, a 200-byte file part, a 5000-byte file and a 40-byte
            // postfix give 5540.
            int contentLength = mailPart.length + filePart.length + binaryLength + postfix.length;

            conn = createConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            conn.setRequestProperty("Content-Length", Integer.toString(contentLength));

            conn.connect();
            OutputStream out = conn.getOutputStream();

            out.write(mailPart);
            out.write(filePart);

            byte[] b = new byte[10240];
            int remain = binaryLength;
            int sum = 0;
            // Copies exactly the size measured earlier, reporting progress against it after each
            // chunk.
            while(remain > 0) {
                int r = fin.read(b, 0, b.length);
                out.write(b, 0, r);
                sum += r;
                remain -= r;
                progress(_handle, sum, binaryLength);
            }
            out.write(postfix);

            // read the server response into the buffer
            InputStream in = conn.getInputStream();
            // Reuses the buffer from offset p. At most 10240 bytes are kept: once it is full the
            // requested length is 0, read returns 0 and the loop stops.
            int p = 0;
            int r = b.length;
            for(;;) {
                r = in.read(b, p, r);
                if(r < 1)
                    break;
                p += r;
                r = b.length - p;
            }

            // The reply is only logged; the caller gets complete with null whatever the server
            // answered.
            Log.i("SNW", new String(b, 0, p, "UTF-8"));
            complete(_handle, null);
        }
        catch(Exception e) {
            // String.valueOf turns a null message into "null", since Log rejects a null message.
            Log.w("SNW", String.valueOf(e.getMessage()));
            error(_handle, e.getMessage());
        }
        finally {
            if(conn != null) {
                try {
                    conn.disconnect();
                }
                catch(Exception e2) {
                    // don't care
                }
            }

            if(fin != null) {
                try {
                    fin.close();
                }
                catch(Exception e) {
                    // don't care
                }
            }
        }
    }
}
