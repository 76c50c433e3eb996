package com.drametia.support.intf;

public interface ILevelProvider {

}
