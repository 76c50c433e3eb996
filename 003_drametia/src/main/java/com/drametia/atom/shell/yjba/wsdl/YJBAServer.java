/*
 * javax.xml.ws.Service subclass that gives out proxies for the YJBA SOAP port. A static
 * initializer resolves the WSDL location once, when the class loads, from the YJBA_WSDL_URL global
 * parameter, falling back to a built-in address when that parameter is empty or missing. The
 * no-argument constructor hands this location and the YJBAServer service name to Service, and
 * getYJBAServerSoap then asks for a proxy that implements YJBAServerSoap.
 */
package com.drametia.atom.shell.yjba.wsdl;

import com.drametia.atom.systemparam.GlobalParams;
import com.drametia.support.tools.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * An example of how this class may be used:
 * <p>
 * <pre>
 * YJBAServer service = new YJBAServer();
 * YJBAServerSoap portType = service.getYJBAServerSoap();
 * portType.login(...);
 * </pre>
 */
@WebServiceClient( name = "YJBAServer", targetNamespace = "YJBA", wsdlLocation = "http://yjba.example/Service/YJBAServer.asmx?wsdl" )
public class YJBAServer
	extends Service {
	/**
	 * Key under which GlobalParams may hold an alternative WSDL location.
	 */
	private static final String YJBA_KEY = "YJBA_WSDL_URL";
	private final static URL YJBASERVER_WSDL_LOCATION;
	private final static Logger logger = Logger.getLogger( YJBAServer.class.getName() );

	static {
		URL url = null;
		final GlobalParams param = GlobalParams.getParams();
		// Read only once, in this static block, so a later change to the parameter has no effect
		// on this class.
		String urlPath = param.getProperty( YJBA_KEY );
		if ( StringUtil.isStringEmptyOrNull( urlPath ) ) {
			urlPath = "http://yjba.example/Service/YJBAServer.asmx?wsdl";
		}
		try {
			final URL baseUrl;
			baseUrl = YJBAServer.class.getResource( "." );
			// An absolute urlPath ignores baseUrl; a relative one is resolved against the
			// directory of this class's own resource.
			url = new URL( baseUrl, urlPath );
		} catch ( MalformedURLException e ) {
			logger.warning( "Failed to create URL for the wsdl Location: 'http://yjba.example/Service/YJBAServer.asmx?wsdl', retrying as a local file" );
			logger.warning( e.getMessage() );
		}
		// If building the URL failed, url is still null here, and the no-argument constructor
		// passes that null to Service.
		YJBASERVER_WSDL_LOCATION = url;
	}

	public YJBAServer( final URL wsdlLocation, final QName serviceName ) {
		super( wsdlLocation, serviceName );
	}

	public YJBAServer() {
		// The QName namespace and local part must match the service declared in the WSDL, or
		// Service cannot find it.
		super( YJBASERVER_WSDL_LOCATION, new QName( "YJBA", "YJBAServer" ) );
	}

	/**
	 * @return returns YJBAServerSoap
	 */
	@WebEndpoint( name = "YJBAServerSoap" )
	public YJBAServerSoap getYJBAServerSoap() {
		// Builds a proxy for the YJBAServerSoap port of this service; each call made on it is sent
		// as a SOAP request.
		return super.getPort( new QName( "YJBA", "YJBAServerSoap" ), YJBAServerSoap.class );
	}

	/**
	 * @param features
	 * 		A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
	 *
	 * @return returns YJBAServerSoap
	 */
	@WebEndpoint( name = "YJBAServerSoap" )
	public YJBAServerSoap getYJBAServerSoap( final WebServiceFeature... features ) {
		// Same proxy as the no-argument overload, configured with the given WebServiceFeature
		// values.
		return super.getPort( new QName( "YJBA", "YJBAServerSoap" ), YJBAServerSoap.class, features );
	}

}
