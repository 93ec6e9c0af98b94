/*
 * Runs one authorization handshake over HTTP GET on a background thread: the constructor stores
 * the host and path and starts the worker at once, and the worker calls request() while its loop
 * index is below retries. request() reads userId and key from response headers, or from a body of
 * the form hRet=…status=…userId=…key=… when there is no hRet header, and writes them into
 * GameConfig. GameConfig.userId and userKey are shared static state: start() seeds both with "1",
 * and any request that leaves either null or "1" counts as failed, while success sets
 * gameState.authorized.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Thread gửi request HTTP GET và lấy userId, key từ header hoặc nội dung trả về.
 */
public final class HttpFetchTask implements Runnable
{
    private GameContext gameState;
    /** Đường dẫn gửi HTTP */
    private String path = "";
    /** Máy chủ gửi HTTP */
    private String host = "";
    /** Thread tải dữ liệu */
    private Thread worker;
    /** Số lần gửi */
    byte retries = 1;

    public HttpFetchTask(GameContext gameState, String host, String path)
    {
        this.gameState = gameState;
        this.host = host;
        this.path = path;
        retries = 1;
        start();
    }

    public final void start()
    {
        if (worker == null)
            worker = new Thread(this);
        // The "1" placeholders are written before the thread starts, so the check at the end of
        // request() treats an unanswered handshake as unauthorized.
        GameConfig.userId = "1";
        GameConfig.userKey = "1";
        worker.start();
    }

    public final void run()
    {
        // retries is reread on every pass, so request() steers this loop: a failure sets it to 2,
        // which allows one more pass after the first (i goes from 0 to 1), and -1 ends the loop. A
        // second failure leaves retries at 2 while i reaches 2, so there are at most two requests.
        for (byte i = 0; i < retries; i++)
        {
            request();
        }
    }

    private void request()
    {
        HttpConnection c = null;
        try
        {
            // Chế độ 0: đi qua gateway, máy chủ thật đặt trong X-Online-Host
            if (GameConfig.connectionMode == 0)
            {
                c = (HttpConnection) Connector.open(GameConfig.urlPrefix + "10.0.0.172:80" + path, Connector.READ_WRITE);
                c.setRequestProperty("X-Online-Host", host);
                c.setRequestProperty("Accept", "*/*");
            }
            else
            {
                c = (HttpConnection) Connector.open(GameConfig.urlPrefix + host + path, Connector.READ_WRITE);
            }
            c.setRequestMethod(HttpConnection.GET);

            int status;
            // Any status other than 200 sets retries to 2 and throws, so the catch treats it like
            // any other failure and finally still closes the connection.
            if ((status = c.getResponseCode()) != HttpConnection.HTTP_OK)
            {
                retries = 2;
                throw new IOException("HTTP response code: " + status);
            }
            // Lấy kết quả từ header
            String sStat = c.getHeaderField("hRet");
            // The status header is read, but its value is not kept.
            c.getHeaderField("status");
            GameConfig.userId = c.getHeaderField("userId");
            GameConfig.userKey = c.getHeaderField("key");
            // When the hRet header exists, the header values are final and the body is not read;
            // retries = -1 stops the loop unless the check below sets it back to 2.
            if (sStat != null)
            {
                retries = -1;
            }
            else
            {
                DataInputStream dis = ((InputConnection) c).openDataInputStream();

                // getLength() returns -1 when the length is unknown. A known length is read
                // exactly, in chunks of at most 1024 bytes. An unknown length is read byte by byte
                // until end of stream. A stream that ends early throws EOFException, which counts
                // as a failure.
                int length = (int) (((ContentConnection) c).getLength());
                String response = null;
                if (length > 0)
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int remaining = length;
                    while (remaining > 0)
                    {
                        int n = dis.read(chunk, 0, remaining < chunk.length ? remaining : chunk.length);
                        if (n == -1)
                            throw new EOFException();
                        bos.write(chunk, 0, n);
                        remaining -= n;
                    }
                    byte[] data = bos.toByteArray();
                    response = new String(data, 0, data.length, "UTF-8");
                }
                else
                {
                    int ch;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((ch = dis.read()) != -1)
                    {
                        bos.write(ch);
                    }
                    if (bos.size() > 0)
                    {
                        byte[] data = bos.toByteArray();
                        response = new String(data, 0, data.length, "UTF-8");
                    }
                }

                if (response != null)
                {
                    // Example after removing CRLF pairs: "hRet=0status=1userId=42key=ab" gives idx
                    // {5,6,13,14,21,23,27,29}, so userId is "42" and key is "ab". A missing marker
                    // makes indexOf return -1, and substring then throws, which is caught as a
                    // failure.
                    String na = UiPainter.removeSubstring(response, "\r\n");
                    // "hRet=...status=...userId=...key=..."
                    int[] idx = {
                            na.indexOf("hRet=") + 5,
                            na.indexOf("status="),
                            na.indexOf("status=") + 7,
                            na.indexOf("userId="),
                            na.indexOf("userId=") + 7,
                            na.indexOf("key="),
                            na.indexOf("key=") + 4,
                            na.length()
                    };
                    // The hRet and status values are cut out but not stored; only userId and key
                    // are kept.
                    na.substring(idx[0], idx[1]);
                    na.substring(idx[2], idx[3]);
                    GameConfig.userId = na.substring(idx[4], idx[5]);
                    GameConfig.userKey = na.substring(idx[6], idx[7]);
                }
                dis.close();
            }

            // Thành công chỉ khi user có giá trị và key có giá trị
            if (GameConfig.userId == null || GameConfig.userId.equals("1") || GameConfig.userKey == null || GameConfig.userKey.equals("1"))
            {
                retries = 2;
            }
            else
            {
                // This is the only place that sets authorized; failures leave it untouched.
                gameState.authorized = true;
            }
        }
        catch (Exception e)
        {
            // Any exception, whether from opening, the status check or parsing, asks for one more
            // attempt.
            retries = 2;
        }
        finally
        {
            try
            {
                // c is still null if Connector.open threw; close errors are swallowed so they
                // cannot change the outcome.
                if (c != null)
                {
                    c.close();
                }

            }
            catch (IOException e)
            {
            }
        }
    }
}
