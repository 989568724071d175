package com.sap.core.js.csrf;

import static org.junit.Assert.assertEquals;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

import com.sap.core.js.Example;

/** Apart from the other tests, so that no other Tomcat runs beside it in this JVM. */
public class RestCsrfPreventionFilterConfigTest {

	@Test
	public void unknownInitParameterKeepsTheContextFromStarting() throws Exception {
		Tomcat tomcat = Example.start(0, "noSuchParam", "1");
		try {
			// "" is the context that Example.start adds. An init parameter the filter does not
			// know leaves it stopped.
			assertEquals(LifecycleState.STOPPED, tomcat.getHost().findChild("").getState());
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
