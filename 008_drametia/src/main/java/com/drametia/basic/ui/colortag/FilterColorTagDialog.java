package com.drametia.basic.ui.colortag;

public class FilterColorTagDialog {
}
