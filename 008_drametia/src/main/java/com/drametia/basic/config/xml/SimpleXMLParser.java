package com.drametia.basic.config.xml;

public class SimpleXMLParser {

}
