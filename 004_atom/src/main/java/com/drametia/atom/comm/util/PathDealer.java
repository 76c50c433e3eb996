package com.drametia.atom.comm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class PathDealer {

    private static final String PLUGIN_ID = "Comm";

    private static final String PROPERTY_PATH = "/server/server.properties";

    private static final String PROTOCOL = "PROTOCOL";

    private static final String PORT = "PORT";

    private static final String HOST = "HOST";

    private static final String WEB_APP_NAME = "AtomWeb/";

    private static final String SERVICE_ENTRY = "";

    private String serverPath;

    public Properties getProperties() {
	return properties;
    }

    private Properties properties = new Properties();

    public PathDealer() {
    }

    /**
     * The defaults http, localhost and port 80 are set first so that keys missing from the file
     * keep them. When neither the class path nor the bundle yields the resource, the constructor
     * returns with serverPath still null.
     */
    public PathDealer(String filePath) {
	if (filePath == null || "".equals(filePath)) {
	    filePath = PROPERTY_PATH;
	}
	// 1.初始化默认值
	properties.setProperty(PROTOCOL, "http");
	properties.setProperty(HOST, "localhost");
	properties.setProperty(PORT, "80");
	InputStream is = this.getClass().getResourceAsStream(filePath);
	if (is == null) {
	    Bundle bundle = Platform.getBundle(PLUGIN_ID);
	    URL url = bundle.getEntry(filePath);
	    if (url != null) {
		try {
		    is = url.openStream();
		} catch (IOException e) {
		}
	    }
	}
	if (is == null) {
	    return;
	}
	Properties props = new Properties();
	try {
	    props.load(is);
	    properties.putAll(props);
	    serverPath = procPathInProps(properties);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Here the path is a file-system path, and host and port default to empty strings. The result
     * is true only when the file existed and loaded.
     */
    public boolean read(String filePath) {
	boolean result = false;
	if (filePath == null || "".equals(filePath)) {
	    filePath = PROPERTY_PATH;
	}
	File f = new File(filePath);
	if (!f.exists() || !f.isFile()) {
	    return result;
	}
	// 1.初始化默认值
	properties.setProperty(PROTOCOL, "http");
	properties.setProperty(HOST, "");
	properties.setProperty(PORT, "");
	try {
	    InputStream is = new FileInputStream(new File(filePath));
	    if (is == null) {
		Bundle bundle = Platform.getBundle(PLUGIN_ID);
		URL url = bundle.getEntry(filePath);
		if (url != null) {
		    try {
			is = url.openStream();
		    } catch (IOException e) {
		    }
		}
	    }
	    if (is == null) {
		return result;
	    }
	    Properties props = new Properties();
	    props.load(is);
	    properties.putAll(props);
	    serverPath = procPathInProps(properties);
	    result = true;
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return result;
    }

    public String getServerPath() {
	return serverPath;
    }

    /**
     * 设置参数
     * 
     * @param props
     */
    public void setProperties(Properties props) {
	// putAll merges, so keys absent from props keep their earlier values.
	properties.putAll(props);
	serverPath = procPathInProps(properties);
    }

    public String getPath() {
	return getPath(properties);
    }

    private String procPathInProps(Properties props) {
	return new StringBuilder(String.valueOf(getPath(props))).toString();
    }

    private String getPath(Properties props) {
	StringBuilder sb = new StringBuilder();
	String protocol = props.getProperty(PROTOCOL);
	String port = props.getProperty(PORT);
	String host = props.getProperty(HOST);
	// protocol://host:port/AtomWeb/
	sb.append(protocol);
	sb.append("://");
	sb.append(host);
	sb.append(":");
	sb.append(port);
	sb.append("/");
	sb.append(WEB_APP_NAME);
	return sb.toString();
    }
}
