/**
 * Message handler type that adds no members to MessageHandler.
 */
public interface GameListener extends MessageHandler
{
}
