package com.drametia.basic.config.persistent;

public class CommonPersistent {

}
