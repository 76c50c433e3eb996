package com.drametia.basic.ui.widget.simplesashform;

public class SimpleSashButton {
}
