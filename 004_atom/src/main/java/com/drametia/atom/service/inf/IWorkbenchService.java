package com.drametia.atom.service.inf;

/**
 * Workbench hook with a single relogin call that reports success as a boolean.
 */
public interface IWorkbenchService {
    boolean reLogin();
}
