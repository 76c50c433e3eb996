package com.drametia.basic.ui.pagebar;

public interface IPageSelectionListener {
}
