/*
 * Wraps a Jetty Server behind a thread pool sized from the core count or from given values. Each
 * constructor builds the pool, and some also install handlers, a servlet handler or a web app
 * context in one HandlerCollection. start then binds a single connector and starts Jetty, and join
 * or stop follow. The server field is set once in every constructor and shared by all methods.
 */
package com.brabeto.util.httpserver;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

public class HttpServer
{
	private Server server = null;
	private final int maxIdleTimeout = 60000;
	/**
	 * Pool sizes scale with the core count: on 4 processors the default pool keeps at least 4
	 * threads and grows to 4 * 2 + 2 = 10.
	 */
	private final int minThreadSize = Runtime.getRuntime().availableProcessors();
	private final int maxThreadSize = Runtime.getRuntime().availableProcessors() * 2 + 2;

	public HttpServer()
	{
		// QueuedThreadPool takes the maximum first, then the minimum, then the thread idle timeout
		// in milliseconds.
		server = new Server(new QueuedThreadPool(maxThreadSize, minThreadSize, maxIdleTimeout));
	}
	
	/**
	 * The parameters shadow the fields of the same names, so they size only this pool; the fields
	 * keep their defaults.
	 */
	public HttpServer(int minThreadSize,int maxThreadSize,int maxIdleTimeout)
	{
		server = new Server(new QueuedThreadPool(maxThreadSize, minThreadSize, maxIdleTimeout));
	}
	
	public HttpServer(ServletHandler servletHandler)
	{
		server = new Server(new QueuedThreadPool(maxThreadSize, minThreadSize, maxIdleTimeout));
		setHandler(new Handler[]{servletHandler});
	}
	
	public HttpServer(int minThreadSize,int maxThreadSize,int maxIdleTimeout,ServletHandler servletHandler)
	{
		server = new Server(new QueuedThreadPool(maxThreadSize, minThreadSize, maxIdleTimeout));
		setHandler(new Handler[]{servletHandler});
	}
	
	public HttpServer(WebAppContext webAppContext)
	{
		server = new Server(new QueuedThreadPool(maxThreadSize, minThreadSize, maxIdleTimeout));
		setHandler(new Handler[]{webAppContext});
	}
	
	public HttpServer(int minThreadSize,int maxThreadSize,int maxIdleTimeout,WebAppContext webAppContext)
	{
		server = new Server(new QueuedThreadPool(maxThreadSize, minThreadSize, maxIdleTimeout));
		setHandler(new Handler[]{webAppContext});
	}
	
	public HttpServer(Handler[] handlers)
	{
		server = new Server(new QueuedThreadPool(maxThreadSize, minThreadSize, maxIdleTimeout));
		setHandler(handlers);
	}
	
	public HttpServer(int minThreadSize,int maxThreadSize,int maxIdleTimeout,Handler[] handlers)
	{
		server = new Server(new QueuedThreadPool(maxThreadSize, minThreadSize, maxIdleTimeout));
		setHandler(handlers);
	}
	
	public boolean start(int port)
	{
		return start("0.0.0.0",port);
	}
	
	public boolean start(String host,int port)
	{
		try
		{
			if (server == null)
			{
				return false;
			}
			ServerConnector connector = new ServerConnector(server);
			// Set some connector options
			connector.setHost(host);
			connector.setPort(port);
			// The connector idle timeout stays at the field maxIdleTimeout (60000 ms) whatever thread
			// idle timeout was given.
			connector.setIdleTimeout(maxIdleTimeout);
			
			// Replaces any connectors set by an earlier call, so the server listens only on this
			// host and port.
			server.setConnectors(new Connector[]
			{ connector });
			server.start();
		}
		catch (Exception ex)
		{
			// Any failure, such as a port already bound, is printed and reported as false instead
			// of thrown.
			System.out.println(ex.toString());
			return false;
		}
		return true;
	}
	
	public void insertHandler(Handler handler)
	{
		// The handler must be a HandlerWrapper or the cast throws ClassCastException; Jetty puts
		// it in front of the current handler chain.
		server.insertHandler((HandlerWrapper)handler);
	}
	
	public void setHandler(Handler[] handlers)
	{
		// Replaces the server's handler; the collection hands each request to every handler in
		// array order.
		HandlerCollection handlerCollection = new HandlerCollection();
		handlerCollection.setHandlers(handlers);
		server.setHandler(handlerCollection);
	}
	
	public void join() throws InterruptedException
	{
		// Blocks the caller until the server has stopped.
		server.join();
	}
	
	public void stop() throws Exception
	{
		server.stop();
	}
	
	public Server getServer()
	{
		return server;
	}
	
}
