/*
 * Sends GET and form-encoded POST requests and downloads files over HttpURLConnection. Both
 * request methods choose between a fixed test host and a production host by the useTestServer
 * flag. Parameters pass through buildQuery, which URL-encodes each key and value. Response bodies
 * are read line by line into one string. Errors are printed rather than thrown, except in
 * download, which passes IOException to the caller.
 */
package com.evmero.protocol.http;

import com.evmero.protocol.listener.oad.OnDownLoadListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {

	/**
	 * This field is static, so the constructor that takes a URL changes the base for every
	 * HttpUtil instance. Only get reads it.
	 */
	public static String baseUrl = "https://www.api-host.example:505/api/";
    Boolean useTestServer = false;

	public HttpUtil() {

	}
	
	public HttpUtil(String baseUrl) {
		HttpUtil.baseUrl = baseUrl;
	}

	/**
	 * With true, get and post go to the test host instead of the production one.
	 */
	public HttpUtil(boolean serverMode) {
        useTestServer = serverMode;
    }

	/**
	 * UTF-8 is always supported, so the checked exception cannot really occur and is wrapped
	 * unchecked.
	 */
	private String urlEncode(String content) {
		try {
			return URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Builds key=value pairs joined by '&', for example {a: "x y", b: "1"} gives "a=x+y&b=1",
	 * since URLEncoder turns a space into '+'. An empty map gives "". Keys and values must be
	 * non-null, because toString() is called on each.
	 */
	private String buildQuery(Map<?, ?> params) {
		StringBuilder builder = new StringBuilder();

		// 构建请求参数字符串
		for (Map.Entry<?, ?> entry : params.entrySet()) {
			if (builder.length() > 0) {
				builder.append("&");
			}
			builder.append(String.format("%s=%s",
					urlEncode(entry.getKey().toString()),
					urlEncode(entry.getValue().toString())));
		}

		return builder.toString();
	}


	/**
	 * 发 发送get请求
	 *
	 * @param path
	 * @param params   请求参数
	 * @return
	 */
	public String get(String path, Map<String, String> params) {
		StringBuffer result = new StringBuffer();
		// With an empty map the URL ends in a bare "?".
		String query = "?" + buildQuery(params);
		BufferedReader in = null;
		try {
			String urlNameString = null;
			if (useTestServer) {
                urlNameString = "http://203.0.113.10:88/api/" + path + query;
            } else {
                urlNameString = baseUrl + path + query;
            }
			URL realUrl = new URL(urlNameString);

			// 打开和URL之间的连接
			URLConnection connection = realUrl.openConnection();


			// 设置通用的请求属性
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			// Only the connect timeout is set, at 120000 ms, which is 120 seconds.
			connection.setConnectTimeout(120000);
			connection.connect();

			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line;
			// readLine() drops the line breaks, so a multi-line body comes back joined without
			// newlines.
			while ((line = in.readLine()) != null) {
				result.append(line);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// After an exception this returns whatever was read so far, which can be "".
		return result.toString();
	}

	/**
	 * 向指定 URL 发送POST方法的请求
	 * 
	 * @param path
	 *            发送请求的 URL
	 * @param params 请求参数
	 * @return 所代表远程资源的响应结果
	 */
	public String post(String path, Map<String, String> params, OnResponseListener listener) {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		// The parameters go in the request body in the same encoded form a query string uses, not
		// in the URL.
		String param = buildQuery(params);
		try {
			URL realUrl = null;
			HttpURLConnection conn = null;
			if (useTestServer) {
				realUrl = new URL("http://203.0.113.10:88/api/" + path);
            } else {
				realUrl = new URL("https://www.api-host.example:505/api/" + path);
            }
			// 打开和URL之间的连接
			conn = (HttpURLConnection) realUrl.openConnection();


			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(conn.getOutputStream());
			// 发送请求参数
			out.print(param);
			// flush输出流的缓冲
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}

			// The listener is called after the whole body has been read, or with -1 (no valid
			// response) after an exception, which also returns the part read so far.
			listener.onResponse(conn.getResponseCode(), result);
		} catch (Exception e) {
			// 出错时返回已读取的内容
			listener.onResponse(-1, result);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// Returns the same text that was passed to the listener.
		return result;
	}

	/**
	 * @param urlString  Url地址
	 * @param filename   文件保存至本地路径
	 * @param onDownLoadListener
	 * @throws IOException
	 */
	public void download(String urlString, String filename,OnDownLoadListener onDownLoadListener)
			throws IOException {
		BufferedInputStream in = null;
		FileOutputStream out = null;

		try {
			// 构造URL
			URL url = new URL(urlString);
			int fileSize;
			// 打开连接
			URLConnection con =  url.openConnection();
			// 输入流
			fileSize = con.getContentLength();
			in = new BufferedInputStream(url.openStream());
			// 输出的文件流
			out = new FileOutputStream(filename, false);
			byte[] by = new byte[1024];
			int c=0;
			int readSize = 0;
			float percent = 0f;

			// 开始下载
			while ((c = in.read(by, 0, by.length)) != -1) {
				out.write(by, 0, c);
				readSize +=c;
				if (fileSize > 0) {
				 // Progress is a fraction, not a percentage. For example, 512 of 2048 bytes gives
				 // 0.25.
				 percent= readSize/(float)fileSize;
				onDownLoadListener.onProgress(percent);
				}
			}
		} finally {
			// 完毕，关闭所有链接
			if (in != null) {
				// onFinish runs whenever the input stream was opened, even if reading or writing
				// then threw.
				onDownLoadListener.onFinish();
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Receives the HTTP status code, or -1 on failure, together with the body text.
	 */
	public interface OnResponseListener{
		void onResponse(int code, String msg);
	}

}
