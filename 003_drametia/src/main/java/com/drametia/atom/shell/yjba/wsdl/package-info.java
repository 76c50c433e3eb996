/**
 * Makes every element bound in this package carry the "YJBA" namespace, so element names match the
 * qualified names used in the interface annotations.
 */
@XmlSchema(namespace = "YJBA", elementFormDefault = XmlNsForm.QUALIFIED)
package com.drametia.atom.shell.yjba.wsdl;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
