/*
 * Provides test entry points on an Operation: servletTest runs the spreadsheet servlet test, and
 * webTestLoad and webTest hand the stream to a WebTest2 for loading or for change. Each method
 * builds a fresh tester from this operation's host, parameters and listener, so no tester state
 * carries between calls.
 */
package net.milalin.test;

import java.io.InputStream;
import java.util.ArrayList;

import net.milalin.object.Operation;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class TestOp extends Operation {

	public TestOp(Host host) {
		super(host);
	}

	public TestOp(String tokenCode, String clientIp, MessageListener listener) {
		super(tokenCode, clientIp, listener);
	}

	public TestOp(String tokenCode, String clientIp, StringHash parameters,
			MessageListener listener) {
		super(tokenCode, clientIp, parameters, listener);
	}


	public ArrayList<TestResult> servletTest(InputStream ins) {
		AbstractServletTest test = new ServletTest2(this.getHost(), this.getParameters(), this.getListener());
		return test.test(ins);
	}

	public ArrayList<TestResult> webTestLoad(InputStream ins) {
		AbstractWebTest test = new WebTest2(this.getHost(), this.getParameters(), this.getListener());
		return test.load(ins);
	}

	public ArrayList<TestResult> webTest(InputStream ins) {
		// The count passed to change comes from the "number" request parameter, converted by
		// DataUtility.StringToInt.
		int number = DataUtility.StringToInt(this.getParameterValue("number"));
		AbstractWebTest test = new WebTest2(this.getHost(), this.getParameters(), this.getListener());
		return test.change(ins, number);
	}
}
