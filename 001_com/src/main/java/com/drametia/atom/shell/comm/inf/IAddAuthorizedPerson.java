package com.drametia.atom.shell.comm.inf;

/**
 * Adds a user, scoped to an organisation, as an authorized person.
 */
public interface IAddAuthorizedPerson {
    /**
     * 添加授权用户
     * @param userId
     * @param orgId
     */
    void addItem(String userId, String orgId);

}
