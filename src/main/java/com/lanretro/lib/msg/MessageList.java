package com.lanretro.lib.msg;

/**
 * A message that carries several messages.
 */
public interface MessageList extends Message, Iterable<Message>
{
}
