package com.drametia.atom.service.inf;

/**
 * Refreshes the update icon and shows the software update view.
 */
public interface ISoftwareUpdateIconService {
    void refreshUpdateIcon();
    void showUpdate();
}
