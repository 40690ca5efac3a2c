// Stand-in for the host platform: the message service.
package kd.bos.message.api;

public interface IMessageService {
    void sendShortMessage(ShortMessageInfo info);
}
