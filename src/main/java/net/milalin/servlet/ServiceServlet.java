/*
 * Serves service-management requests: the action name selects listing the services, starting one,
 * stopping one or force-stopping one by its service_name parameter, and the Result produced is
 * turned into the JSON response. Each request builds a ServiceOp from the caller's token code
 * (null without a token) and remote address. Each handler attaches its own result as the op's
 * listener, calls the op, sets the code, then appends the host's foreground message before the
 * localized status line. Code 0 marks success, 417 a failed execution and 419 a missing or
 * unsupported action.
 */
package net.milalin.servlet;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.milalin.http.Parameters;
import net.milalin.remoting.Field;
import net.milalin.remoting.ObjectResult;
import net.milalin.remoting.Record;
import net.milalin.remoting.Result;
import net.milalin.service.IpsayService;
import net.milalin.service.ServiceStructure;
import net.milalin.system.Host;
import net.milalin.system.ServiceOp;
import net.milalin.system.Token;
import net.milalin.util.DataUtility;

public class ServiceServlet extends AbstractServlet
{

	private static final long serialVersionUID = 1847138566331906899L;

	/**
	 * Every branch of getResult produces a Result, so the JSON normally carries a code and a
	 * message; null comes back only if getResult yields none.
	 */
	@Override
	protected JSONObject action(HttpServletRequest request, HttpServletResponse response, Parameters parameters,
			String action)
	{
		JSONObject json = null;
		Result result = getResult(request, response, parameters, action);
		if (result != null)
		{
			json = result.toJSON();
		}
		return json;
	}

	private Result getResult(HttpServletRequest request, HttpServletResponse response, Parameters parameters,
			String action)
	{
		Result result = null;
		// A null parameter set or an empty action skips the token lookup entirely and answers 419
		// with the action-is-null message.
		if (parameters != null && action != null && !action.isEmpty())
		{
			String tokenCode = null;
			Token token = getToken(request, response);
			if (token != null)
			{
				tokenCode = token.getTokenCode();
			}
			String clientIp = request.getRemoteAddr();
			// The op is created before dispatch while result is still null; each handler below
			// later registers its own result as the listener.
			ServiceOp op = new ServiceOp(tokenCode, clientIp, result);
			if (Objects.equals(action, "getList"))
			{
				result = getServices(op);
			}
			else if (action.equals("start"))
			{
				result = startService(parameters, op);
			}
			else if (action.equals("stop"))
			{
				result = stopService(parameters, op);
			}
			else if (action.equals("enforceStop"))
			{
				result = enforceStopService(parameters, op);
			}
			else
			{
				result = new Result();
				result.setCode(419);
				result.appendln(this.getLocaleString("message.servlet.error.actionNotSupport"));
			}
		}
		else
		{
			result = new Result();
			result.setCode(419);
			result.appendln(this.getLocaleString("message.servlet.error.actionIsNull"));
		}
		return result;
	}

	/**
	 * Builds one Record per service, each with six Fields in fixed order: name, status, run type,
	 * latest time, latest error time and latest error message. Records keep the array positions of
	 * the services, so a null service leaves a null slot. For example, services [a, null, b] give
	 * value 3 and records [ra, null, rb]. A null services array yields 417 with the execute-error
	 * message.
	 */
	private ObjectResult getServices(ServiceOp serviceOp)
	{
		ObjectResult result = new ObjectResult();
		serviceOp.setListener(result);
		ServiceStructure[] services = serviceOp.getServices();
		if (services != null)
		{
			result.setCode(0);
			int length = services.length;
			result.setValue(length);
			Record[] records = new Record[length];
			for (int i = 0; i < length; i++)
			{
				if (services[i] != null)
				{
					records[i] = new Record();
					records[i].setName(services[i].getName());
					Field[] fields = new Field[6];
					fields[0] = new Field();
					fields[0].setName("service_name");
					fields[0].setDisplay(this.getLocaleString("message.service.service_name"));
					fields[0].setValue(services[i].getName());
					fields[0].setShow(services[i].getName());
					fields[1] = new Field();
					fields[1].setName("service_status");
					fields[1].setDisplay(this.getLocaleString("message.service.service_status"));
					fields[1].setValue(services[i].getStatus());
					// The shown text is found by appending the raw status to the key, so each
					// status value needs its own locale entry; the run type below is looked up the
					// same way.
					fields[1].setShow(this.getLocaleString("message.service.service_status." + services[i].getStatus())); //$NON-NLS-1$
					fields[2] = new Field();
					fields[2].setName("service_type");
					fields[2].setDisplay(this.getLocaleString("message.service.service_type"));
					fields[2].setValue(services[i].getRunType());
					fields[2].setShow(this.getLocaleString("message.service.service_type." + services[i].getRunType())); //$NON-NLS-1$
					IpsayService ipsayService = services[i].getService();
					fields[3] = new Field();
					fields[3].setName("service_latestTime");
					fields[3].setDisplay(this.getLocaleString("message.service.service_latestTime"));
					// Without an underlying service object, the time and error fields keep only
					// their name and display label.
					if (ipsayService != null)
					{
						long latesttime = ipsayService.getLatestTime();
						fields[3].setValue(latesttime);
						// A time of zero or less is still stored as the value but gets no display
						// text; only positive times are formatted with LongToDateString.
						if (latesttime > 0)
						{
							fields[3].setShow(DataUtility.LongToDateString(latesttime));
						}
					}
					fields[4] = new Field();
					fields[4].setName("service_latestErrorTime");
					fields[4].setDisplay(this.getLocaleString("message.service.service_latestErrorTime"));
					if (ipsayService != null)
					{
						long latestErrorTime = ipsayService.getLatestErrorTime();
						fields[4].setValue(latestErrorTime);
						if (latestErrorTime > 0)
						{
							fields[4].setShow(DataUtility.LongToDateString(latestErrorTime));
						}
					}
					fields[5] = new Field();
					fields[5].setName("service_latestErrorMessage");
					fields[5].setDisplay(this.getLocaleString("message.service.service_latestErrorMessage"));
					if (ipsayService != null)
					{
						fields[5].setValue(ipsayService.getLatestErrorMessage());
						fields[5].setShow(ipsayService.getLatestErrorMessage());
					}
					records[i].setFields(fields);
				}
			}
			result.setRecords(records);
			this.appendHostMessage(serviceOp.getHost(), result);
			return result;
		}
		result.setCode(417);
		this.appendHostMessage(serviceOp.getHost(), result);
		result.appendln(this.getLocaleString("message.resultMessage.error.execute"));
		return result;
	}

	/**
	 * Reads service_name and reports success (0 with the ok message) or failure (417 with the
	 * execute error) from the boolean the op returns; the host message is appended in both cases.
	 */
	private Result startService(Parameters parameters, ServiceOp serviceOp)
	{
		Result result = new Result();
		serviceOp.setListener(result);
		String serviceName = parameters.getParameter("service_name");
		boolean flag = serviceOp.startService(serviceName);
		if (flag)
		{
			result.setCode(0);
			this.appendHostMessage(serviceOp.getHost(), result);
			result.appendln(this.getLocaleString("message.resultMessage.ok"));
		}
		else
		{
			result.setCode(417);
			this.appendHostMessage(serviceOp.getHost(), result);
			result.appendln(this.getLocaleString("message.resultMessage.error.execute"));
		}
		return result;
	}

	/**
	 * The op's outcome isn't inspected here: this handler, like enforceStopService, returns code 0
	 * with the ok message.
	 */
	private Result stopService(Parameters parameters, ServiceOp serviceOp)
	{
		Result result = new Result();
		serviceOp.setListener(result);
		String serviceName = parameters.getParameter("service_name");
		serviceOp.stopService(serviceName);
		result.setCode(0);
		this.appendHostMessage(serviceOp.getHost(), result);
		result.appendln(this.getLocaleString("message.resultMessage.ok"));
		return result;
	}

	private Result enforceStopService(Parameters parameters, ServiceOp serviceOp)
	{
		Result result = new Result();
		serviceOp.setListener(result);
		String serviceName = parameters.getParameter("service_name");
		serviceOp.enforceStopService(serviceName);
		result.setCode(0);
		this.appendHostMessage(serviceOp.getHost(), result);
		result.appendln(this.getLocaleString("message.resultMessage.ok"));
		return result;
	}

	/**
	 * Appends the host's foreground message only when one exists; a null message adds nothing.
	 */
	private void appendHostMessage(Host host, Result result)
	{
		String msg = host.getForegroundMessage(true);
		if (msg != null)
		{
			result.append(msg);
		}
	}

}
