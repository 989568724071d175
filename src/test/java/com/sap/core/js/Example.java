package com.sap.core.js;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.RequestWrapper;
import org.apache.catalina.connector.Response;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;

import com.sap.core.js.csrf.RestCsrfPreventionFilter;

/**
 * Runs both classes in an embedded Tomcat 7: RestCsrfPreventionFilter on /*, a valve that hands
 * RequestWrapper.getInstance(request) on, and a servlet that writes back the method, the
 * parameters and the body. Start it with -Dport=N to leave port 8080.
 */
public class Example {

	static {
		// RequestWrapper points the wrapped request's facade at itself; Tomcat reuses its requests,
		// and only drops their facades between requests when told to (catalina.properties in a
		// deployment), else a later request would reach the old wrapper and its cached body.
		System.setProperty("org.apache.catalina.connector.RECYCLE_FACADES", "true");
	}

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("port", 8080)).getServer().await();
	}

	/**
	 * Starts Tomcat on 127.0.0.1 at the port (0 for a free one); filterParams are name, value
	 * pairs handed to the filter as init parameters.
	 */
	public static Tomcat start(int port, String... filterParams) throws IOException, LifecycleException {
		File base = Files.createTempDirectory("tomcat").toFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.getAbsolutePath());
		tomcat.setPort(port);
		// Binds to loopback only.
		tomcat.getConnector().setAttribute("address", "127.0.0.1");

		Context ctx = tomcat.addContext("", base.getAbsolutePath());
		// The context is given the test class loader as parent so it can load the filter class
		// from its name.
		ctx.setParentClassLoader(Example.class.getClassLoader());

		FilterDef def = new FilterDef();
		def.setFilterName("csrf");
		def.setFilterClass(RestCsrfPreventionFilter.class.getName());
		for (int i = 0; i < filterParams.length; i += 2) {
			def.addInitParameter(filterParams[i], filterParams[i + 1]);
		}
		ctx.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName("csrf");
		map.addURLPattern("/*");
		ctx.addFilterMap(map);

		ctx.getPipeline().addValve(new ValveBase() {
			@Override
			public void invoke(Request request, Response response) throws IOException, ServletException {
				// The valve runs ahead of the filter chain, so the filter and the servlet both see
				// whatever getInstance returns.
				getNext().invoke(RequestWrapper.getInstance(request), response);
			}
		});

		Tomcat.addServlet(ctx, "application", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// Parameters are read before the body on purpose. The tests expect both the parsed
				// form fields and the raw body after them.
				StringBuilder text = new StringBuilder(req.getMethod()).append('\n');
				for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
					text.append(e.getKey()).append('=').append(Arrays.toString(e.getValue())).append('\n');
				}
				resp.setContentType("text/plain;charset=UTF-8");
				OutputStream out = resp.getOutputStream();
				out.write(text.toString().getBytes("UTF-8"));
				InputStream in = req.getInputStream();
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			}
		});
		ctx.addServletMapping("/*", "application");

		// If the filter fails its init, start still returns; only the context ends up stopped.
		tomcat.start();
		return tomcat;
	}
}
