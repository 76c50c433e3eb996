package com.drametia.atom.service.inf;

/**
 * Quota usage: one-time setup through init, and notices of hours left out of total hours.
 */
public interface IQuotaUseService {
    void notifyQuotaUsage(int leftHour, int totalHour);

    void init();
}
