/*
 * Records an apply result on a remote server with a GET request and turns the plain-text reply
 * into an ApplyResult. processApply puts four values into a map, generateParams encodes them into
 * a query string, and getConnection opens the URL. The reply lines are joined and split by hand
 * into message and state. Encoding or I/O failures are printed and rethrown as RuntimeException,
 * and the reader is closed in finally.
 */
package cn.org.bjca.idm.rest;

import cn.org.bjca.idm.rest.client.ApplyResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Process {

    /**
     * All four parameters must be non-null, because generateParams calls toString on every value.
     */
    public ApplyResult processApply(String operatorId, String state, String certId, String sysCode, String serverUrl) {
        // A HashMap is used, so the order of the query parameters is not fixed.
        Map<String, String> params = new HashMap<>();
        params.put("operatorId", operatorId);
        params.put("state", state);
        params.put("certId", certId);
        params.put("sysCode", sysCode);
        String urlParams = null;
        InputStream ins = null;
        BufferedReader bufferedReader = null;
        try {
            urlParams = this.generateParams(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("编码字符集错误！", e);
        }
        try {
            URLConnection conn = this.getConnection(serverUrl + "/rest/recordApplyResult?" + urlParams);
            ins = conn.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(ins, "utf-8"));
            StringBuffer result = new StringBuffer();
            String temp = null;
            // result = {"message":"...","state":"..."}
            ApplyResult applyResult = new ApplyResult();
            // readLine drops line breaks, so a multi-line reply is joined into a single string.
            while ((temp = bufferedReader.readLine()) != null) {
                result.append(temp);
            }
            // Strips quotes and braces, so {"message": "ok", "state": "1"} becomes
            // message: ok, state: 1; keys and values are trimmed below.
            String jsonResult = result.toString().replaceAll("\"", "").replaceAll("\\{", "").replaceAll("}", "");// message:...,state:...
            // A comma inside a value breaks the pairs; an entry without a colon, or an
            // empty reply, throws ArrayIndexOutOfBoundsException.
            String[] jsonResultArray = jsonResult.split(",");
            for (int i = 0; i < jsonResultArray.length; i++) {
                String attr = jsonResultArray[i];
                // The limit of 2 keeps any later colons in the value, so message:a:b gives the key
                // message and the value a:b.
                String attrKey = attr.split(":", 2)[0].trim();
                String attrVal = attr.split(":", 2)[1].trim();
                if ("message".equals(attrKey)) {
                    applyResult.setMessage(attrVal);
                } else {
                    // Any key other than message is stored as the state, and the last such pair
                    // wins.
                    applyResult.setState(attrVal);
                }
            }
            return applyResult;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("获取服务端数据io异常！", e);
        } finally {
            // The reader is still null when the connection or getInputStream failed, and closing
            // it also closes ins.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private URLConnection getConnection(String serverUrl) throws IOException {
        URL url = new URL(serverUrl);
        return url.openConnection();
    }

    /**
     * Each value is URL-encoded as UTF-8 and pairs are joined with &, so {state=1, sysCode=a b}
     * gives state=1&sysCode=a+b.
     */
    private String generateParams(Map params) throws UnsupportedEncodingException {
        StringBuffer sbf = new StringBuffer();
        for (Iterator it = params.keySet().iterator(); it.hasNext(); ) {
            String key = it.next().toString();
            String enCodeValue = URLEncoder.encode(params.get(key).toString(), "utf-8");
            sbf.append(key).append("=").append(enCodeValue).append("&");
        }
        // Drops the trailing &; an empty map yields an empty string.
        if (sbf.length() > 0) {
            sbf.deleteCharAt(sbf.length() - 1);
        }
        return sbf.toString();
    }

    /**
     * Takes the server URL from the first argument, or falls back to the built-in address.
     */
    public static void main(String[] args) {
        Process process = new Process();
        ApplyResult result = process.processApply("93ce5274575740e994a0c458488ce9db", "1", "1C@JJ11673192-1", "role1", args.length > 0 ? args[0] : "http://203.0.113.10:9088/idm");
        System.out.println(result);
    }

}
