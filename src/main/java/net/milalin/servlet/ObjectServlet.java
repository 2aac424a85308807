/*
 * Dispatches remote object-management requests: the "objectName" parameter selects a TObject,
 * whose configured class is instantiated as an ObjectRm, and the action string picks which
 * ObjectRm method runs. The four-argument getResult gathers the token code, the client IP and an
 * optional multipart upload stream. It then hands them to the eight-argument getResult, which
 * fills the parameter table, calls the matching method and returns its result, and action turns
 * that into JSON. For add, set and upload requests without a stream, getInputBlobFile can first
 * save posted HTML into the host's private upload temp directory and record its name under
 * "file-code". Errors found here come back as a Result carrying a code and a localized message.
 */
package net.milalin.servlet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.milalin.http.HttpUtility;
import net.milalin.http.MultipartParameters;
import net.milalin.http.Parameters;
import net.milalin.object.TObject;
import net.milalin.remoting.ObjectRm;
import net.milalin.remoting.Result;
import net.milalin.remoting.ResultInterface;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MilaLin;
import net.milalin.system.Token;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 对象远程管理服务类
 */
public class ObjectServlet extends AbstractServlet {

    private static final long serialVersionUID = -4988509650695129323L;

    /**
     * 对象名关键字
     */
    public static final String KEY_OBJECTNAME = "objectName";

    /**
     * 操作：获得新对象
     */
    public static final String ACTION_GET_NEW = "getNew";

    /**
     * 操作：添加对象信息
     */
    public static final String ACTION_ADD_INFO = "addInfo";

    /**
     * 操作：获得编辑对象
     */
    public static final String ACTION_GET_EDIT = "getEdit";

    /**
     * 操作：设置对象信息
     */
    public static final String ACTION_SET_INFO = "setInfo";

    /**
     * 操作：读对象信息
     */
    public static final String ACTION_READ_INFO = "readInfo";

    /**
     * 操作：对象文件上传
     */
    protected static final String ACTION_UPLOAD = "upload";

    /**
     * 操作：文件下载
     */
    public static final String ACTION_DOWNLOAD = "download";

    /**
     * 操作：获得对象列表
     */
    public static final String ACTION_GET_LIST = "getList";

    /**
     * 操作：获得对象搜索列表
     */
    public static final String ACTION_GET_SEARCH = "getSearch";

    /**
     * 操作：获得总记录数
     */
    public static final String ACTION_GET_TOTAL = "getTotal";

    /**
     * 操作：移除对象信息
     */
    public static final String ACTION_REMOVE_INFO = "removeInfo";

    /**
     * 操作：移除对象列表
     */
    public static final String ACTION_REMOVE_LIST = "removeList";

    /**
     * 操作：获得对象字段
     */
    public static final String ACTION_GET_FIELDS = "getFields";

    /**
     * 操作：获得对象关联图标
     */
    public static final String ACTION_GET_ICON = "getIcon";

    /**
     * 操作：设置对象关联图标
     */
    public static final String ACTION_SET_ICON = "setIcon";

    /**
     * 操作：获得对象权限
     */
    public static final String ACTION_GET_RIGHT = "getRight";

    /**
     * 操作：获得按照对象编号列表的权限
     */
    public static final String ACTION_GET_ID_RIGHT = "getIdRight";

    /**
     * 操作：数据导入
     */
    protected static final String ACTION_IMPORT = "import";

    /**
     * 操作：获得数据报表
     */
    protected static final String ACTION_REPORT = "report";

    /**
     * 操作：获得统计图
     */
    protected static final String ACTION_STATISTIC_CHART = "statisticChart";

    /**
     * 操作：获得统计列表
     */
    protected static final String ACTION_STATISTIC_LIST = "statisticList";

    /**
     * 输入Blob对象文件关键字，该文件总是被保存到临时文件夹
     */
    private static final String KEY_BLOB_INPUT = "blob-input";

    /**
     * 输入Blob对象文件名称关键字
     */
    private static final String KEY_BLOB_INPUT_NAME = "blob-input-name";

    /**
     * In this class getResult never returns null, so json is only null if an override returns null
     * or the result's own toJSON does.
     */
    @Override
    protected JSONObject action(HttpServletRequest request, HttpServletResponse response, Parameters parameters,
            String action) {
        JSONObject json = null;
        ResultInterface result = getResult(request, response, parameters, action);
        if (result != null) {
            json = result.toJSON();
        }
        return json;
    }

    /**
     * 获得远程管理对象实例
     */
    protected ObjectRm getObjectRm(HttpServletRequest request, Parameters parameters, ResultInterface result) {
        // Every failure sets code 417, puts the object name or class name in the message, and
        // returns null. When getMilaLin() is null, null is returned and result is left untouched.
        MilaLin milalin = getMilaLin();
        if (milalin != null) {
            // 获得对象名称
            String objectName = parameters.getParameter(KEY_OBJECTNAME);
            // The raw "objectName" parameter is the lookup key; a null return from the manager,
            // for a missing or unknown name, is reported as object not found with that name in the
            // message.
            TObject tobject = milalin.getTObjectManager().getObject(objectName);
            if (tobject != null) {
                String className = tobject.getObjectRmClass();
                // A null class name and an empty one are both treated as "no remote class
                // configured".
                if (className != null && !className.isEmpty()) {
                    // 构造远程管理对象
                    Object obj = milalin.makeInstance(className);
                    // A created object that is not an ObjectRm is reported the same way as a
                    // failed creation, with the class name in the message.
                    if (obj != null && obj instanceof ObjectRm) {
                        return (ObjectRm) obj;
                    } else {
                        // 未获得远程管理实例
                        result.setCode(417);
                        result.append(className).append(":").appendln(getLocaleString("message.error.makeInstance"));
                    }
                } else {
                    // 没有远程管理对象类
                    result.setCode(417);
                    result.append(objectName).append(":").appendln(getLocaleString("message.error.rmClassNotFound"));
                }
            } else {
                // 未找到对象
                result.setCode(417);
                result.append(objectName).append(":").appendln(getLocaleString("message.error.objectNotFound"));
            }
        }
        return null;
    }

    /**
     * 获得结果
     */
    protected ResultInterface getResult(HttpServletRequest request, HttpServletResponse response,
            Parameters parameters, String action) {
        // The Result is created first so that getObjectRm can write its error code and message
        // into it; when no ObjectRm is found, this same result goes back to the caller.
        ResultInterface result = new Result();
        ObjectRm objectRm = getObjectRm(request, parameters, result);
        if (objectRm == null) {
            return result;
        }
        // 获得令牌代码
        String tokenCode = null;
        // Without a token, tokenCode stays null and is passed to ObjectRm that way.
        Token token = getToken(request, response);
        if (token != null) {
            tokenCode = token.getTokenCode();
        }
        // 获得客户端IP
        String clientIp = HttpUtility.GetGuestIp(request);
        // 获得上传文件输入流
        InputStream is = null;
        // The stream is looked up only for multipart requests: the "input-stream" parameter names
        // which uploaded field's stream to pass on. The cast relies on multipart requests arriving
        // with MultipartParameters.
        if (ServletFileUpload.isMultipartContent(request)) {
            String isKey = parameters.getParameter("input-stream");
            if (isKey != null) {
                is = ((MultipartParameters) parameters).getInputStream(isKey);
            }
        }
        // 执行具体操作
        result = getResult(request, response, objectRm, parameters, tokenCode, clientIp, action, is);
        // The eight-argument overload in this class always returns a Result, so this fallback only
        // covers overrides that return null; it reports 417, where the overload uses 419 for
        // unknown actions.
        if (result == null) {
            result = new Result();
            result.setCode(417);
            result.appendln(getLocaleString("message.servlet.error.actionNotSupport"));
        }
        return result;
    }

    /**
     * 获得结果
     */
    protected ResultInterface getResult(HttpServletRequest request, HttpServletResponse response, ObjectRm objectRm,
            Parameters parameters, String tokenCode, String clientIp, String action, InputStream is) {
        // 执行操作
        ResultInterface result = null;
        // Null parameters, or a null or empty action, give code 419 with "actionIsNull". A
        // non-empty action that matches no constant gives 419 with "actionNotSupport".
        if (parameters != null && action != null && !action.isEmpty()) {
            // 获得参数表
            StringHash info = parameters.getParameters();
            // "url-root" goes into the same table that every ObjectRm call receives, so each
            // action can see the site root URL; if getParameters returns null, info is passed on
            // as null.
            if (info != null) {
                info.put("url-root", HttpUtility.GetRootURL(request));
            }
            // Actions are matched case-sensitively with equals, so "getnew" falls through to the
            // unsupported branch.
            if (action.equals(ACTION_GET_NEW)) {
                result = objectRm.getNew(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_ADD_INFO)) {
                // 若上传文件为null,则尝试从html提取临时文件信息
                getInputBlobFile(tokenCode, clientIp, info, is);
                result = objectRm.addInfo(tokenCode, clientIp, info, is);
            } else if (action.equals(ACTION_GET_EDIT)) {
                result = objectRm.getEdit(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_SET_INFO)) {
                // 若上传文件为null,则尝试从html提取临时文件信息
                getInputBlobFile(tokenCode, clientIp, info, is);
                result = objectRm.setInfo(tokenCode, clientIp, info, is);
            } else if (action.equals(ACTION_READ_INFO)) {
                result = objectRm.readInfo(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_UPLOAD)) {
                // 若上传文件为null,则尝试从html提取临时文件信息
                getInputBlobFile(tokenCode, clientIp, info, is);
                result = objectRm.upload(tokenCode, clientIp, info, is);
            } else if (action.equals(ACTION_DOWNLOAD)) {
                result = objectRm.download(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_GET_LIST)) {
                // "quick-search" and "order" are passed as raw strings, possibly null; "desc",
                // "skip" and "count" are converted by DataUtility before the call.
                String quickSearch = info.get("quick-search");
                String order = info.get("order");
                boolean desc = DataUtility.StringToBoolean(info.get("desc"));
                int skip = DataUtility.StringToInt(info.get("skip"));
                int count = DataUtility.StringToInt(info.get("count"));
                result = objectRm.getList(tokenCode, clientIp, info, quickSearch, order, desc, skip, count);
            } else if (action.equals(ACTION_GET_SEARCH)) {
                // Same parameter parsing as getList; only the ObjectRm method differs.
                String quickSearch = info.get("quick-search");
                String order = info.get("order");
                boolean desc = DataUtility.StringToBoolean(info.get("desc"));
                int skip = DataUtility.StringToInt(info.get("skip"));
                int count = DataUtility.StringToInt(info.get("count"));
                result = objectRm.getSearch(tokenCode, clientIp, info, quickSearch, order, desc, skip, count);
            } else if (action.equals(ACTION_GET_TOTAL)) {
                result = objectRm.getTotal(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_REMOVE_INFO)) {
                result = objectRm.removeInfo(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_REMOVE_LIST)) {
                result = objectRm.removeList(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_GET_FIELDS)) {
                result = objectRm.getFields(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_GET_ICON)) {
                result = objectRm.getIcon(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_SET_ICON)) {
                // setIcon gets the upload stream as it is; the HTML fallback through
                // getInputBlobFile is applied only for addInfo, setInfo and upload.
                result = objectRm.setIcon(tokenCode, clientIp, info, is);
            } else if (action.equals(ACTION_GET_RIGHT)) {
                result = objectRm.getRight(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_GET_ID_RIGHT)) {
                result = objectRm.getIdRight(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_IMPORT)) {
                // The import action dispatches to the method named inport.
                result = objectRm.inport(tokenCode, clientIp, info, is);
            } else if (action.equals(ACTION_REPORT)) {
                result = objectRm.report(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_STATISTIC_CHART)) {
                result = objectRm.statisticChart(tokenCode, clientIp, info);
            } else if (action.equals(ACTION_STATISTIC_LIST)) {
                result = objectRm.statisticList(tokenCode, clientIp, info);
            } else {
                result = new Result();
                result.setCode(419);
                result.appendln(getLocaleString("message.servlet.error.actionNotSupport"));
            }
        } else {
            // 操作为空或未传入参数
            result = new Result();
            result.setCode(419);
            result.appendln(getLocaleString("message.servlet.error.actionIsNull"));
        }
        return result;
    }

    /**
     * 若上传文件为null,则尝试从html提取临时文件信息
     * 提取成功，则返回保存的文件
     */
    private File getInputBlobFile(String tokenCode, String clientIp, StringHash parameters, InputStream is) {
        // 上传文件存在
        if (is != null) {
            // A real upload stream takes precedence: nothing is written and null is returned.
            return null;
        }

        // The HTML fallback runs only when "upload-temp" converts to true.
        boolean temp = DataUtility.StringToBoolean(parameters.get("upload-temp"));
        // 不是临时文件
        if (!temp) {
            return null;
        }

        // 获得HTML文本
        String content = HttpUtility.HtmlClearScript(parameters.get(KEY_BLOB_INPUT));
        // The posted HTML under "blob-input" is first passed through HtmlClearScript; nothing is
        // saved when the result is null or empty.
        if (content == null || content.isEmpty()) {
            // 无HTML文本
            return null;
        }

        // 获得字节
        byte[] bytes = null;
        MilaLin milalin = getMilaLin();
        if (milalin != null) {
            LocaleManager localeManager = milalin.getLocaleManager();
            // With no locale manager, the platform default charset encodes the content.
            if (localeManager != null) {
                try {
                    // The bytes use the locale manager's encoding. If that encoding is
                    // unsupported, bytes stays null and nothing is written. Without a MilaLin
                    // instance, bytes also stays null.
                    bytes = content.getBytes(localeManager.getCharacterEncoding());
                } catch (UnsupportedEncodingException e) {
                    // UnsupportedEncodingException:在字符串不兼容的编码进行串转换为字节序列时
                    StringBuilder error = new StringBuilder();
                    error.append("UnsupportedEncodingException when call string.getBytes(String)");
                    error.append(" method![content=");
                    error.append(content);
                    error.append(", encoding=");
                    error.append(localeManager.getCharacterEncoding());
                    error.append("] - ");
                    if (e != null) {
                        error.append(e.getMessage());
                    }
                    // The log entry carries the full content and the encoding name; bytes stays
                    // null, so the method returns null below.
                    milalin.appendMessage(3, error.toString(), 1);
                }
            } else {
                // 默认编码
                bytes = content.getBytes();
            }
        }
        if (bytes == null) {
            return null;
        }

        // 获得IP
        long ip = DataUtility.IpToLong(clientIp);
        // 获得Host
        Host host = getHostManager().getHost(tokenCode, ip, null);
        // No host or no private upload temp directory means nothing is written and null is
        // returned.
        if (host != null) {
            File file = null;
            // 获得Host的私有上传临时文件目录
            File dir = host.getPrivateUploadTempDir();
            if (dir != null) {
                // 获得文件名称
                StringBuilder fileName = new StringBuilder();
                String fn = parameters.get(KEY_BLOB_INPUT_NAME);
                // Without "blob-input-name", the key "blob-input" itself becomes the base file
                // name.
                if (fn == null) {
                    fn = KEY_BLOB_INPUT;
                }
                // 去掉路径部分，文件只能保存在临时目录中
                fn = new File(fn).getName();
                // getName keeps only the last path segment, so a name like "../x/page" becomes
                // "page" and the file is "page.html" inside dir.
                fileName.append(fn);
                fileName.append(".html");
                file = new File(dir, fileName.toString());
                // An existing file with that name is reused and overwritten below. A createNewFile
                // failure is only logged, and the exists check that follows then skips writing.
                if (file != null && !file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        StringBuilder error = new StringBuilder();
                        error.append("IOException when create new file![file=");
                        error.append(file.getAbsolutePath());
                        error.append("] - ");
                        if (e != null) {
                            error.append(e.getMessage());
                        }
                        milalin.appendMessage(3, error.toString(), 1);
                    }
                }
                if (file != null && file.exists()) {
                    // 将字节写入文件
                    FileOutputStream fos = null;
                    try {
                        // The stream opens without append, so any previous content of the file is
                        // replaced.
                        fos = new FileOutputStream(file);
                    } catch (IOException e) {
                        StringBuilder error = new StringBuilder();
                        error.append("IOException when construct new FileOutputStream![file=");
                        error.append(file.getAbsolutePath());
                        error.append("] - ");
                        if (e != null) {
                            error.append(e.getMessage());
                        }
                        milalin.appendMessage(3, error.toString(), 1);
                    }
                    if (fos != null) {
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        try {
                            // A write failure logs every byte as a comma-separated decimal list,
                            // but closing and recording the file name still go ahead.
                            bos.write(bytes);
                            bos.flush();
                        } catch (IOException e) {
                            StringBuilder error = new StringBuilder();
                            error.append("IOException when write bytes to FileOutputStream!");
                            error.append("[file=");
                            error.append(file.getAbsolutePath());
                            error.append(", bytes=");
                            for (int i = 0; i < bytes.length; i++) {
                                if (i > 0) {
                                    error.append(", ");
                                }
                                error.append(bytes[i]);
                            }
                            error.append("] - ");
                            if (e != null) {
                                error.append(e.getMessage());
                            }
                            milalin.appendMessage(3, error.toString(), 1);
                        }
                        try {
                            // Only fos is closed here; bos has already been flushed into it.
                            fos.close();
                        } catch (IOException e) {
                            StringBuilder error = new StringBuilder();
                            error.append("IOException when close FileOutputStream!");
                            error.append("[file=");
                            error.append(file.getAbsolutePath());
                            error.append("] - ");
                            if (e != null) {
                                error.append(e.getMessage());
                            }
                            milalin.appendMessage(3, error.toString(), 1);
                        }
                        // 将文件名称保存到参数表的"file-code"
                        String fileCode = parameters.get("file-code");
                        // "file-code" holds a "|"-separated list and gets the bare name without
                        // ".html"; for example, "a|b" plus "page" becomes "a|b|page".
                        Vector<String> vector = DataUtility.StringToVector(fileCode, "|");
                        if (vector == null) {
                            vector = new Vector<String>();
                        }
                        vector.add(fn);
                        fileCode = DataUtility.VectorToString(vector, "|");
                        parameters.put("file-code", fileCode);
                        // The file is returned whenever its stream opened, even if the write
                        // itself failed.
                        return file;
                    }
                }
            }
        }
        return null;
    }

}
