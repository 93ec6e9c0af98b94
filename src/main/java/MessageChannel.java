/**
 * The login messages that Engine carries: a request's body is written into outBuffer before
 * Engine.sendRequest, Engine takes it with getOutgoingBytes, and hands each response back to
 * handleMessage, which reads it through inBuffer (first byte: the response's command).
 */
public interface MessageChannel {
    PacketBuffer inBuffer = new PacketBuffer();
    PacketBuffer outBuffer = new PacketBuffer();

    byte[] getOutgoingBytes();

    void handleMessage(byte[] data);
}
