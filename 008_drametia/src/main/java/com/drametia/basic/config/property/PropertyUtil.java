package com.drametia.basic.config.property;

public class PropertyUtil {

}
