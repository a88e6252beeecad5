package com.lanrolor.survey;

import android.content.Intent;

import com.lanrolor.stubserver.SurveyServer;
import com.lanrolor.survey.network.SyncService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Base of the tests that reach the stand-in survey server: it runs in-process on a free loopback port
 * and the JVM's proxy and trust-store settings point the app's example hosts at it, as the README's start does.
 */
public abstract class WithServer
{
	protected SurveyServer server;

	@Before
	public void startServer() throws Exception
	{
		Host.newProcess();
		server = SurveyServer.start(0, new File("stubs/server/data"));
		System.setProperty("http.proxyHost", server.host());
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("https.proxyHost", server.host());
		System.setProperty("https.proxyPort", String.valueOf(server.httpsPort()));
		System.setProperty("javax.net.ssl.trustStore", server.trustStore());
		System.setProperty("javax.net.ssl.trustStorePassword", SurveyServer.TLS_PASSWORD);
	}

	@After
	public void stopServer() throws Exception
	{
		for (String key : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" })
			System.clearProperty(key);
		server.stop();
	}

	/** A sync as the refresh menu starts it, run to its end with what it starts. */
	protected static void sync() throws Exception
	{
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), SyncService.class));
		Host.runServices();
	}
}
