package com.lanretro.lib.msg;

import java.util.Map;

/**
 * A message that carries several records.
 */
public interface MessageBatch extends Message, Iterable<Map<String, Object>>
{
}
