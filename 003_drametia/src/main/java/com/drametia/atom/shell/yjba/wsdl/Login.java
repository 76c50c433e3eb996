/*
 * JAXB binding for the request element of the login SOAP operation, carrying company name, user
 * name and password as plain strings. Field access lets JAXB use the fields directly, and
 * propOrder keeps them in the schema's sequence of CompanyName, UserName, Password. All three
 * elements are optional, so an absent element leaves its field null.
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
 *         <element name="CompanyName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="UserName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="Password" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "", propOrder = { "companyName", "userName", "password" } )
@XmlRootElement( name = "Login" )
public class Login {

	// Mapped to the capitalised CompanyName element; the XmlElement name overrides the default
	// taken from the field name.
	@XmlElement( name = "CompanyName" )
	protected String companyName;
	// Mapped to the UserName element in the same way.
	@XmlElement( name = "UserName" )
	protected String userName;
	// Sent as ordinary XML text; this class applies no encoding of its own, so the value goes out
	// exactly as it was set.
	@XmlElement( name = "Password" )
	protected String password;

	/**
	 * Gets the value of the companyName property.
	 *
	 * @return possible object is
	 * 		{@link String }
	 *
	 */
	public String getCompanyName() {
		return companyName;
	}

	/**
	 * Sets the value of the companyName property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link String }
	 *
	 */
	public void setCompanyName( final String value ) {
		companyName = value;
	}

	/**
	 * Gets the value of the userName property.
	 *
	 * @return possible object is
	 * 		{@link String }
	 *
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Sets the value of the userName property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link String }
	 *
	 */
	public void setUserName( final String value ) {
		userName = value;
	}

	/**
	 * Gets the value of the password property.
	 *
	 * @return possible object is
	 * 		{@link String }
	 *
	 */
	public String getPassword() {
		// Returns the value unchanged, in whatever form the caller stored it.
		return password;
	}

	/**
	 * Sets the value of the password property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link String }
	 *
	 */
	public void setPassword( final String value ) {
		password = value;
	}

}
