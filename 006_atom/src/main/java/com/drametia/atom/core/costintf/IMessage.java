/*
 * Receives calculation notifications, each tagged as an upward or a downward message.
 */
package com.drametia.atom.core.costintf;

public interface IMessage {

    enum  MsgType {UPMSG_TYPE, DOWNMSG_TYPE};
    void calcNotify(Object msg, MsgType msgType);

}
