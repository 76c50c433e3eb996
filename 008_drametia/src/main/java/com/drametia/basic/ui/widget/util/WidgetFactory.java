package com.drametia.basic.ui.widget.util;

public class WidgetFactory {
}
