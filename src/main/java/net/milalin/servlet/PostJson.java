/*
 * Sends a form-encoded POST to a URL and parses the response body as a JSON object. PostToServer
 * builds name/value pairs from a StringHash, encodes them in UTF-8, sends them with a newly built
 * HttpClient, reads the body and converts it to JSON. At each stage a failure is logged through
 * the host's backgroundMessage when a host is given, and the result is left null. main posts two
 * sample requests to a local server, a "getTotal" on object "Group" and an "anonymousLogout", and
 * prints the replies.
 */
package net.milalin.servlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.milalin.system.Host;
import net.milalin.util.StringHash;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 模拟Post请求，并且提交返回JSON的结果
 */
public class PostJson {

    /**
     * 模拟提交数据获取json
     */
    public static JSONObject PostToServer(Host host, String url, StringHash info) {
        // The result stays null when url is null or when any stage below fails.
        JSONObject result = null;
        if (url != null) {
            HttpPost httppost = new HttpPost(url);
            // 绑定到请求 Entry
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            // info must not be null, since its entries are iterated directly; the pairs follow its
            // iteration order.
            Iterator<Map.Entry<String, String>> iterator = info.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            UrlEncodedFormEntity entity = null;
            try {
                // The form is written in UTF-8, the charset the servlets read it in.
                entity = new UrlEncodedFormEntity(params, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Without a host, every failure in this method is silent and only shows as a null
                // result.
                if (host != null) {
                    StringBuilder error = new StringBuilder();
                    error.append("UnsupportedEncodingException when construct UrlEncodedFormEntity![");
                    error.append("NameValuePairs: ");
                    // Entries are appended as key=value with no separator between them, for
                    // example "a=1b=2".
                    iterator = info.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        error.append(entry.getKey());
                        error.append("=");
                        error.append(entry.getValue());
                    }
                    error.append("] - ");
                    if (e != null) {
                        error.append(e.getMessage());
                    }
                    host.backgroundMessage(2, error.toString(), 1);
                }
            }
            if (entity != null) {
                httppost.setEntity(entity);
                HttpResponse httpResponse = null;
                // Each call builds its own client, which is closed quietly once the response has
                // been read or the request has failed.
                HttpClient client = HttpClients.custom().build();
                try {
                    // 请求并得到相应消息
                    httpResponse = client.execute(httppost);
                } catch (ClientProtocolException e) {
                    if (host != null) {
                        StringBuilder error = new StringBuilder();
                        error.append("ClientProtocolException when execute DefaultHttpClient![");
                        error.append("url=");
                        error.append(url);
                        error.append("] - ");
                        if (e != null) {
                            error.append(e.getMessage());
                        }
                        host.backgroundMessage(2, error.toString(), 1);
                    }
                } catch (IOException e) {
                    if (host != null) {
                        StringBuilder error = new StringBuilder();
                        error.append("IOException when execute DefaultHttpClient![");
                        error.append("url=");
                        error.append(url);
                        error.append("] - ");
                        if (e != null) {
                            error.append(e.getMessage());
                        }
                        host.backgroundMessage(2, error.toString(), 1);
                    }
                }
                // A failed request leaves httpResponse null, so reading and parsing are skipped.
                if (httpResponse != null) {
                    String resultString = null;
                    try {
                        // EntityUtils.toString decodes the body with the entity's declared
                        // charset, falling back to ISO-8859-1 when none is given.
                        resultString = EntityUtils.toString(httpResponse.getEntity());
                    } catch (ParseException e) {
                        if (host != null) {
                            StringBuilder error = new StringBuilder();
                            error.append("ParseException when execute EntityUtils.toString()!");
                            error.append(" - ");
                            if (e != null) {
                                error.append(e.getMessage());
                            }
                            host.backgroundMessage(2, error.toString(), 1);
                        }
                    } catch (IOException e) {
                        if (host != null) {
                            StringBuilder error = new StringBuilder();
                            error.append("ParseException when execute EntityUtils.toString()!");
                            error.append(" - ");
                            if (e != null) {
                                error.append(e.getMessage());
                            }
                            host.backgroundMessage(2, error.toString(), 1);
                        }
                    }
                    if (resultString != null) {
                        try {
                            // JSONObject.fromObject throws JSONException for text that is not a
                            // JSON object, such as an array or plain text; the failure and the raw
                            // body are logged.
                            result = JSONObject.fromObject(resultString);
                        } catch (JSONException e) {
                            if (host != null) {
                                StringBuilder error = new StringBuilder();
                                error.append("JSONException when transfer string to json![string=");
                                error.append(resultString);
                                error.append("] - ");
                                if (e != null) {
                                    error.append(e.getMessage());
                                }
                                host.backgroundMessage(2, error.toString(), 1);
                            }
                        }
                    }
                }
                // closeQuietly ignores any error while closing, so it cannot replace a result
                // already parsed.
                HttpClientUtils.closeQuietly(client);
            }
        }
        return result;
    }

    /**
     * 模拟Post请求测试
     */
    public static void main(String[] args) {
        // 操作
        String url = "http://127.0.0.1:8080/ipsay/http/tobject";
        // main passes a null host, so failures are not logged and show only as a printed null.
        StringHash params = new StringHash();
        params.put("objectName", "Group");
        params.put("action", "getTotal");
        System.out.println("操作：");
        JSONObject json = PostToServer(null, url, params);
        System.out.println(json);

        // 注销
        String loginURL = "http://127.0.0.1:8080/ipsay/http/login";
        StringHash logoutParams = new StringHash();
        logoutParams.put("action", "anonymousLogout");
        json = PostToServer(null, loginURL, logoutParams);
        System.out.println("注销：");
        System.out.println(json);
    }
}
