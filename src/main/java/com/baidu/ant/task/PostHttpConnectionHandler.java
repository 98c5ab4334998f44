/*
 * Builds a multipart/form-data POST by hand over HttpURLConnection and returns the response body
 * as a string. serverHttpURLConnect writes one part per map entry, choosing a file part or a text
 * part by the value's type, then the closing boundary. It follows one 302 redirect by sending the
 * whole body again to the new location. A final status other than 200 yields null.
 */
package com.baidu.ant.task;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class PostHttpConnectionHandler {
    private String sLineEnd = "\r\n";
    private String sHyphens = "--";
    private String sBoundary = "-----PhamilyHttpPost";

    /**
     * Values whose class name ends in ".HashMap" must be Map<String, File> and become file parts;
     * every other value becomes a text part via toString.
     */
    public String serverHttpURLConnect(String spath, Map<String, Object> map) throws Exception {
        byte[] buffer = new byte[10240];
        int count = -1;
        String result = "";

        // buffer 例项化一个输出缓冲变数， count 为读取指标
        HttpURLConnection con = null;
        try {
            URL url = new URL(spath);

            con = (HttpURLConnection) url.openConnection();
            // Only the connect phase is bounded at 500 ms; reads have no timeout set here.
            con.setConnectTimeout(500);
            con.setDoOutput(true);
            con.setRequestMethod("POST");

            con.setUseCaches(false); // post方式不能使用缓存
            // Redirects are handled below so the POST body can be re-sent; automatic following
            // would not resend it.
            con.setInstanceFollowRedirects(false);

            con.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + sBoundary);

            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            Iterator iterator = map.entrySet().iterator();
            Map.Entry<String, Object> entry;
            while (iterator.hasNext()) {
                entry = (Map.Entry<String, Object>) iterator.next();
                if (entry.getValue().getClass().getName().endsWith(".HashMap")) {
                    writeFileParams(entry.getKey(), (Map<String, File>) entry.getValue(), out);
                } else {
                    writeStringParams(entry.getKey(), entry.getValue().toString(), out);
                }
            }
            paramsEnd(out);
            out.flush();
            out.close();

            /*
             * 遇到302时向新地址重新提交一次
             */
            int responseCode = con.getResponseCode();

            // Only a single 302 is followed; the response code from the second request is used as
            // is.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String relocation = con.getHeaderField("location");
                // The Location header is URL-decoded as GB2312 before building the new URL.
                relocation = URLDecoder.decode(relocation, "gb2312");
                url = new URL(relocation);
                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(500);
                con.setDoOutput(true);
                con.setRequestMethod("POST");

                con.setUseCaches(false); // post方式不能使用缓存
                con.setInstanceFollowRedirects(false);

                con.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + sBoundary);

                out = new DataOutputStream(con.getOutputStream());
                iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    entry = (Map.Entry<String, Object>) iterator.next();
                    if (entry.getValue().getClass().getName().endsWith(".HashMap")) {
                        writeFileParams(entry.getKey(), (Map<String, File>) entry.getValue(), out);
                    } else {
                        writeStringParams(entry.getKey(), entry.getValue().toString(), out);
                    }
                }
                paramsEnd(out);
                out.flush();
                out.close();
                responseCode = con.getResponseCode();
            }

            // Any final status other than 200, including a second redirect, returns null instead
            // of throwing.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream conin = con.getInputStream();
            // Each chunk is decoded separately with the platform default charset and appended to
            // the result string.
            while ((count = conin.read(buffer)) != -1) {
                result += new String(buffer, 0, count);
            }
        } finally {
            // Runs on success, null return and exceptions alike, releasing the last connection
            // opened.
            con.disconnect();
        }

        return result;
    }

    /**
     * Writes one text part; writeBytes keeps only the low byte of each char, and the value is
     * URL-encoded as UTF-8 first, e.g. "a b" becomes "a+b".
     */
    private void writeStringParams(String key, String value, DataOutputStream out) throws IOException {
        out.writeBytes(sHyphens + sBoundary + sLineEnd);
        out.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + sLineEnd);
        out.writeBytes(sLineEnd);
        out.writeBytes(URLEncoder.encode(value, "UTF-8") + sLineEnd);
    }

    /**
     * Writes one part per map entry under the same field name, with the file's name URL-encoded as
     * filename and the file's bytes copied in 10240-byte chunks.
     */
    private void writeFileParams(String name, Map<String, File> map, DataOutputStream out) throws Exception {
        Iterator iterator = map.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, File> entry = (Map.Entry<String, File>) iterator.next();
            out.writeBytes(sHyphens + sBoundary + sLineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + URLEncoder.encode(entry.getValue().getName(), "UTF-8") + "\"" + sLineEnd);
            out.writeBytes("Content-Type: " + entry.getKey() + sLineEnd);
            out.writeBytes(sLineEnd);
            FileInputStream fileIn = new FileInputStream(entry.getValue());
            byte[] buffer = new byte[10240];
            int ncount = -1;
            while ((ncount = fileIn.read(buffer)) != -1) {
                out.write(buffer, 0, ncount);
                out.flush();
            }
            out.writeBytes(sLineEnd);
            fileIn.close();
        }
    }

    /**
     * Closing delimiter: "--" + "-----PhamilyHttpPost" + "--", i.e. seven hyphens, the boundary
     * text, then two hyphens and CRLF.
     */
    private void paramsEnd(DataOutputStream out) throws IOException {
        out.writeBytes(sHyphens + sBoundary + sHyphens + sLineEnd);
    }
}
