/*
 * JAXB binding for the login reply element, holding a single optional string, LoginResult. Field
 * access binds it directly, and it stays null when the element is missing from the reply.
 */
package com.drametia.atom.shell.yjba.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * <pre>
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="LoginResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "", propOrder = { "loginResult" } )
@XmlRootElement( name = "LoginResponse" )
public class LoginResponse {

	// The XmlElement name binds this field to the capitalised LoginResult element instead of the
	// default loginResult.
	@XmlElement( name = "LoginResult" )
	protected String loginResult;

	/**
	 * Gets the value of the loginResult property.
	 *
	 * @return possible object is
	 * 		{@link String }
	 *
	 */
	public String getLoginResult() {
		// Null when the reply carried no LoginResult element.
		return loginResult;
	}

	/**
	 * Sets the value of the loginResult property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link String }
	 *
	 */
	public void setLoginResult( final String value ) {
		loginResult = value;
	}

}
