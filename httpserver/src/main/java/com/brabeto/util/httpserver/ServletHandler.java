/*
 * Routes each request to an HttpServlet. The request URI is first looked up as an exact key in the
 * registered map, then tried against each key as a case-insensitive regular expression, and
 * otherwise goes to the default servlet. addHandler fills the map, which is concurrent so routes
 * can be added while requests are served.
 */
package com.brabeto.util.httpserver;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ServletHandler extends AbstractHandler
{
	private HttpServlet defaultServlet;
	private ConcurrentHashMap<String, HttpServlet> servletMap = new ConcurrentHashMap<String, HttpServlet>();

	public ServletHandler(HttpServlet defaultServlet)
	{
		this.defaultServlet = defaultServlet;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		// Marked handled up front; only the path with no matching or default servlet clears it
		// again.
		baseRequest.setHandled(true);
		HttpServlet httpServlet = null;
		
		if (!servletMap.isEmpty())
		{
			// The URI excludes the query string, so /api/users?id=1 is looked up as /api/users.
			String url = request.getRequestURI();
			httpServlet = servletMap.get(url);

			if (httpServlet == null)
			{
				// No exact match: treat registered keys as case-insensitive patterns
				for (Map.Entry<String, HttpServlet> entry : servletMap.entrySet())
				{
					// Each key is compiled again on every miss; matches() needs the whole URI, so
					// key /api/.* matches /API/users but not /v1/api/users, and the first hit in
					// the map's unordered iteration wins.
					Pattern pattern = Pattern.compile(entry.getKey(), Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(url);
					if (matcher.matches())
					{
						httpServlet = entry.getValue();
						break;
					}
				}
			}

			if (httpServlet != null)
			{
				httpServlet.service(request, response);
				return;
			}
		}

		if (defaultServlet != null)
		{
			httpServlet = defaultServlet;
			httpServlet.service(request, response);
		}
		else
		{
			baseRequest.setHandled(false);
		}
	}

	public int addHandler(String url, HttpServlet httpServlet)
	{
		if (url != null && httpServlet != null)
		{
			servletMap.put(url, httpServlet);
		}
		// A null url or servlet is ignored; a repeated url replaces the earlier servlet, and the
		// result is the count of registered routes.
		return servletMap.size();
	}

}
