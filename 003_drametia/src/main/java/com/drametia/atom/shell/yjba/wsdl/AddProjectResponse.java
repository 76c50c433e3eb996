/*
 * JAXB binding for the add-project reply element, holding one optional string, AddProjectResult.
 * Field access binds that field directly, and it stays null when the reply leaves the element out.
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
 *         <element name="AddProjectResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "", propOrder = { "addProjectResult" } )
@XmlRootElement( name = "AddProjectResponse" )
public class AddProjectResponse {

	// The XmlElement name maps this field onto the capitalised AddProjectResult element; without
	// it JAXB would expect addProjectResult.
	@XmlElement( name = "AddProjectResult" )
	protected String addProjectResult;

	/**
	 * Gets the value of the addProjectResult property.
	 *
	 * @return possible object is
	 * 		{@link String }
	 *
	 */
	public String getAddProjectResult() {
		// Null when the reply had no AddProjectResult element.
		return addProjectResult;
	}

	/**
	 * Sets the value of the addProjectResult property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link String }
	 *
	 */
	public void setAddProjectResult( final String value ) {
		addProjectResult = value;
	}

}
