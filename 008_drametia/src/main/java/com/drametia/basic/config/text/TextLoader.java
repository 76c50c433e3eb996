package com.drametia.basic.config.text;

public class TextLoader {

}
