/*
 * Performs one blocking request per getResponse call: it opens an HTTP POST to the target URL with
 * the stored cookie, writes the given objects with Java serialization, and reads back exactly one
 * serialized object as the reply. A failure to open the request or response stream notifies
 * listeners and becomes a CommException; unreachable hosts go to the connection listeners instead
 * of the service listeners.
 */
package com.drametia.atom.comm;

import com.drametia.atom.comm.inf.IService;
import com.drametia.atom.comm.util.ConnectionListenerTable;
import com.drametia.atom.comm.util.CookieManager;
import com.drametia.atom.comm.util.ExceptionManager;
import com.drametia.atom.comm.util.ServiceListenerTable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;

public class ServletService implements IService {
	private static final String POST_ENCODE = "application/x-java-serialized-object";
	/**
	 * Connect timeout in milliseconds.
	 */
	private static final int CONNECT_TIME_OUT = 5000; // 5000
	private URL targetURL;

	public ServletService(URL targetURL) {
		this.targetURL = targetURL;
		
	}

	public ServletService(String targetURL) throws MalformedURLException {
		this.targetURL = new URL(targetURL);		
	}

	@Override
	public Object getResponse(Serializable[] objs) throws IOException, ClassNotFoundException {
		HttpURLConnection conn = (HttpURLConnection) targetURL.openConnection();
		conn.setUseCaches(false);
		conn.setAllowUserInteraction(false);
		conn.setConnectTimeout(CONNECT_TIME_OUT);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		// The cookie is fetched on every call, so a session cookie changed elsewhere is sent with
		// the next request.
		conn.setRequestProperty("Cookie", CookieManager.getCookie());
		conn.setRequestProperty("Content-type", POST_ENCODE);

		// With null or empty input no body is written, and the request goes out when the response
		// is read.
		if (objs != null && objs.length > 0) {
			ObjectOutputStream oos = null;
			try {
				// getOutputStream makes the connection, so host and connect errors surface here.
				oos = new ObjectOutputStream(conn.getOutputStream());
			} catch (NoRouteToHostException e) {
				String message = ExceptionManager.procException(e.getClass(),conn);		
				ConnectionListenerTable.noticeListeners(message);
				throw new CommException(message);
			} catch (IOException e) {
				String message = ExceptionManager.procException(e.getClass(),conn);	
				ServiceListenerTable.noticeListeners(e.getClass(),message);
				throw new CommException(message);
			}

			for (Serializable obj : objs) {
				// One stream writes all objects in order, so the server must read them in the same
				// order from a single ObjectInputStream.
				oos.writeObject(obj);
			}

			oos.flush();
			oos.close();
		}
		
		Object result = null;
		ObjectInputStream ois = null;

		try {
			ois = new ObjectInputStream(new BufferedInputStream(conn.getInputStream()));
		} catch (IOException e) {
			String message = ExceptionManager.procException(e.getClass(),conn);				
			ServiceListenerTable.noticeListeners(e.getClass(),message);
			throw new CommException(message);
		}
		// Only stream opening is wrapped; errors while reading or deserializing propagate as
		// IOException or ClassNotFoundException without notifying listeners.
		result = ois.readObject();
		ois.close();
		conn.disconnect();

		return result;		
	}
}
