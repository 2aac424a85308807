/*
 * Adds a record action to the ObjectServlet request handling. That action passes all request
 * parameters to ApplicationRm.record, and every other action is handled by the parent class.
 */
package net.milalin.servlet.application;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.milalin.http.Parameters;
import net.milalin.remoting.ObjectRm;
import net.milalin.remoting.Result;
import net.milalin.remoting.ResultInterface;
import net.milalin.remoting.application.ApplicationRm;
import net.milalin.servlet.ObjectServlet;

public class ApplicationServlet extends ObjectServlet {
	private static final long serialVersionUID = 1402608262683565507L;

	@Override
	protected ResultInterface getResult(HttpServletRequest request, HttpServletResponse response, 
							ObjectRm objectRm, Parameters parameters, String tokenCode, String clientIp, String action, InputStream is) {
		if(action != null && !action.isEmpty() && action.equals("record")) {
			return record(request, objectRm, parameters, tokenCode, clientIp, is);
		} else {
			return super.getResult(request, response, objectRm, parameters, tokenCode, clientIp, action, is);
		}
	}

	/**
	 * Always returns a Result. When the remoting object is not an ApplicationRm, or its record
	 * call yields null, a new Result with code 417 is returned instead.
	 */
	private Result record(HttpServletRequest request, ObjectRm objectRm, Parameters parameters, String tokenCode, 
							String clientIp, InputStream is) {
		Result result = null;
		if(objectRm != null && objectRm instanceof ApplicationRm) {
			result = ((ApplicationRm)objectRm).record(tokenCode, clientIp, parameters.getParameters());
		}
		if(result == null) {
			result = new Result();
			result.setCode(417);
		}
		return result;
	}
}
