/*
 * Registry that JAXB discovers through the XmlRegistry annotation and uses to create the request
 * and reply element classes of this package. It covers the four operations, Login, UploadYJBA,
 * ReplaceProject and AddProject, each with a request and a response class. Each factory method
 * only returns a new empty instance, with every field null, and keeps no state of its own.
 */
package com.drametia.atom.shell.yjba.wsdl;

import javax.xml.bind.annotation.XmlRegistry;


/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the YJBA package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: YJBA
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link LoginResponse }
	 */
	public LoginResponse createLoginResponse() {
		// Returns an empty reply; JAXB fills loginResult when it unmarshals the message.
		return new LoginResponse();
	}

	/**
	 * Create an instance of {@link UploadYJBA }
	 */
	public UploadYJBA createUploadYJBA() {
		// All four request fields start null, so credentials and file bytes must be set before the
		// element is sent.
		return new UploadYJBA();
	}

	/**
	 * Create an instance of {@link UploadYJBAResponse }
	 */
	public UploadYJBAResponse createUploadYJBAResponse() {
		return new UploadYJBAResponse();
	}

	/**
	 * Create an instance of {@link ReplaceProjectResponse }
	 */
	public ReplaceProjectResponse createReplaceProjectResponse() {
		return new ReplaceProjectResponse();
	}

	/**
	 * Create an instance of {@link AddProject }
	 */
	public AddProject createAddProject() {
		// Same as createUploadYJBA: the credentials and file start null until set.
		return new AddProject();
	}

	/**
	 * Create an instance of {@link ReplaceProject }
	 */
	public ReplaceProject createReplaceProject() {
		return new ReplaceProject();
	}

	/**
	 * Create an instance of {@link AddProjectResponse }
	 */
	public AddProjectResponse createAddProjectResponse() {
		return new AddProjectResponse();
	}

	/**
	 * Create an instance of {@link Login }
	 */
	public Login createLogin() {
		// Company name, user name and password all start null.
		return new Login();
	}

}
