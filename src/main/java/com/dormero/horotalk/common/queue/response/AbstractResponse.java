package com.dormero.horotalk.common.queue.response;

import java.io.Serializable;

/**
 * Base of the replies HoroTalkWsService parses and hands back under "responseObject". It holds no
 * fields: each subclass declares its own JSON fields, and Gson refuses a class whose superclass
 * declares a field with the same JSON name.
 */
public abstract class AbstractResponse implements Serializable {

}
