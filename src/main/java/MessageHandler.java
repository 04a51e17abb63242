/**
 * Single-method callback taking a message code, an int payload and a source object.
 */
public interface MessageHandler {
  public boolean handleMessage(int msgCode, int data, Object source);
}
