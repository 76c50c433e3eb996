package com.drametia.atom.service.inf;

/**
 * Opens and closes the display that shows download progress.
 */
public interface ISoftwareDownloadInfoService {
    void showDownLoadProcess();
    void closeDownLoadProcess();

}
