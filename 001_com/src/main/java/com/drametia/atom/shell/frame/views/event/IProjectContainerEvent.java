/*
 * Declares a callback that receives a control together with one of three container event kinds:
 * create, show or dispose.
 */
package com.drametia.atom.shell.frame.views.event;

import org.eclipse.swt.widgets.Control;

/**
 * 类文件名称： IProjectContainerEvent.java
 *
 * 包     路 径：com.drametia.atom.shell.frame.views.event
 *
 */

public interface IProjectContainerEvent {

  public enum ContainerEventType {
    CREATE, // 创建
    SHOW, // 显示
    DISPOSE
  }

  public void trigger(Control curContainer, ContainerEventType eventType);
}
