/*
 * Routes application device requests. The reset action goes to ApplicationDeviceRm.resetToken with
 * all request parameters, and every other action goes to the ObjectServlet handling. After a
 * successful readInfo or addInfo that identifies a device, the device token from the first
 * returned record is copied into the session under applicationDeviceToken.
 */
package net.milalin.servlet.application;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.milalin.http.HttpUtility;
import net.milalin.http.Parameters;
import net.milalin.remoting.Field;
import net.milalin.remoting.ObjectResult;
import net.milalin.remoting.ObjectRm;
import net.milalin.remoting.Record;
import net.milalin.remoting.ResultInterface;
import net.milalin.remoting.application.ApplicationDeviceRm;
import net.milalin.servlet.ObjectServlet;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class ApplicationDeviceServlet extends ObjectServlet {
	private static final long serialVersionUID = -7809993245559151452L;

	protected static final String ACTION_RESET = "reset";

	@Override
	protected ResultInterface getResult(HttpServletRequest request, HttpServletResponse response, ObjectRm objectRm, Parameters parameters, String tokenCode, String clientIp, String action, InputStream is) {
		ResultInterface result = null;
		// Reset is handled here only when the remoting object is an ApplicationDeviceRm; with any
		// other object the reset action goes to the parent class unchanged.
		if(parameters != null && ACTION_RESET.equals(action) && 
			objectRm instanceof ApplicationDeviceRm) {
			StringHash info = parameters.getParameters();
			result = ((ApplicationDeviceRm)objectRm).resetToken(tokenCode, clientIp, info);
		}
		else {
			result = super.getResult(request, response, objectRm, parameters, tokenCode, clientIp, action, is);
		}
		// The session token is stored only for code 0 results of readInfo or addInfo on a device
		// request, and the result is returned unchanged either way.
		if(result != null && result.getCode() == 0 && action != null && 
			(action.equals("readInfo") || action.equals("addInfo")) && 
			isDeviceOperate(parameters) && result instanceof ObjectResult) {
			Record[] records = ((ObjectResult)result).getRecords();
			if(records != null && records.length > 0 && records[0] != null) {
				String deviceToken = null;
				Field[] fields = records[0].getFields();
				if(fields != null && fields.length > 0) {
					// Only the first record is scanned, and the scan stops at the first field
					// named application_device_token; if there is none, the session is not
					// touched.
					for(int i = 0; i < fields.length; i++) {
						if(fields[i] != null) {
							String fieldName = fields[i].getName();
							if(fieldName != null && fieldName.equals("application_device_token")) {
								deviceToken = fields[i].getValue();
								break;
							}
						}
					}
				}
				if(deviceToken != null) {
					HttpUtility.SetSessionAttribute(request, 
											"applicationDeviceToken", 
											deviceToken);
				}
			}
		}
		return result;
	}

	/**
	 * True only when all three values are present: a non-null idname, a version that converts to a
	 * number above 0 (so "3" passes and "0" fails), and a non-null os.
	 */
	private boolean isDeviceOperate(Parameters parameters) {
		String idname = parameters.getParameter("application_idname");
		if(idname != null) {
			long version = DataUtility.StringToLong(parameters.getParameter("application_version"));
			if(version > 0) {
				String os = parameters.getParameter("application_os");
				if(os != null) {
					return true;
				}
			}
        }
		return false;
	}
}
