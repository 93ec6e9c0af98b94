/*
 * Fetches session credentials on a background thread with a GET whose redirect Location carries
 * userId and key parameters. These are copied into GameConfig, and the owner's sessionReady flag
 * is set. start first resets both values to "1", which later counts as not received.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class SessionRequest implements Runnable
{
	private GameContext owner;
	private String query = "";
	private String host = "";
	private Thread thread = null;
	/**
	 * Attempt limit, re-read by run's loop on each pass; requestSession raises it to 2 on failure.
	 */
	byte tries;

	public SessionRequest(GameContext owner, String host, String query)
	{
		this.owner = owner;
		this.host = host;
		this.query = query;

		tries = 1;

		start();
	}

	public final void start()
	{
		if (thread == null)
		{
			thread = new Thread(this);
		}

		GameConfig.userId = "1";
		GameConfig.userKey = "1";

		thread.start();
	}

	public final void run()
	{
		// A failure on the first attempt raises tries to 2 and allows a second request; a failure
		// on the second ends the loop, so at most two requests are made.
		for (byte attempt = 0; attempt < tries; attempt++)
		{
			requestSession();
		}
	}

	private void requestSession()
	{
		HttpConnection conn;
		conn = null;

		try
		{
			if (GameConfig.connectionMode == 0)
			{
				// Route through the WAP gateway, naming the real host in a header
				conn = (HttpConnection) Connector.open(GameConfig.urlPrefix + "10.0.0.172:80" + query, 3);
				conn.setRequestProperty("X-Online-Host", host);
				conn.setRequestProperty("Accept", "*/*");
			}
			else
			{
				conn = (HttpConnection)Connector.open(GameConfig.urlPrefix + host + query, 3);
			}

			conn.setRequestMethod("GET");
			final int statusCode = conn.getResponseCode();

			// Only 300, 301 and 302 are handled; any other status leaves tries at 1, so no retry
			// follows.
			if (statusCode == 302 || statusCode == 301 || statusCode == 300)
			{
				String s = conn.getHeaderField("location");

				if (s == null)
				{
					s = conn.getHeaderField("Location");
				}

				if (s != null && s.indexOf("userId=") != -1)
				{
					final int i = s.indexOf("userId=");
					final int j = s.indexOf("&key=");
					final int k = s.indexOf("&cpId=");

					// Example: "userId=42&key=ab&cpId=7" gives userId "42" and key "ab"; the
					// offsets 7 and 5 skip the parameter names.
					if (i != -1 && j != -1 && k != -1)
					{
						GameConfig.userId = s.substring(i + 7, j);
						GameConfig.userKey = s.substring(j + 5, k);
					}
				}

				if (GameConfig.userId == null || GameConfig.userId.equals("1") || GameConfig.userKey == null || GameConfig.userKey.equals("1"))
				{
					tries = 2;
				}
				else
				{
					owner.sessionReady = true;
				}
			}
		}
		catch (Exception ioexception1)
		{
			tries = 2;
		}
		finally
		{
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (IOException ioexception)
			{
				;
			}
		}
	}
}
