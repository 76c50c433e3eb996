package com.drametia.basic.ui.layout;

public class LayOutUtil {
}
