/*
 * Fills four request parameters under fixed keys through putParameter, which skips null values, so
 * an unset or null field is left out of the parameters.
 */
package net.milalin.http.message;

/**
 * 合一信息接口
 * 
 */
public class CLVisitMessage extends DefaultVisitMessage {
	private static final String PARA_ACCOUNT = "account";
	private static final String PARA_PSWD = "pswd";
	private static final String PARA_MOBILE = "mobile";
	private static final String PARA_MSG = "msg";

	public void setAccount(String account) {
		putParameter(PARA_ACCOUNT, account);
	}

	public void setPswd(String pswd) {
		putParameter(PARA_PSWD, pswd);
	}

	public void setMobile(String mobile) {
		putParameter(PARA_MOBILE, mobile);
	}

	public void setMsg(String msg) {
		putParameter(PARA_MSG, msg);
	}
}
