package com.drametia.basic.ui.tree;

public class TreeUtil {
}
