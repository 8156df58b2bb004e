package com.talsatra.komodo.api;

import com.talsatra.komodo.util.UUIDUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Shared wire constants. All KIPC strings are encoded and decoded as UTF-8 through
 * KIPC_STRING_CHARSET.
 */
public class KipcConstants {

    public static final Charset KIPC_STRING_CHARSET = StandardCharsets.UTF_8;

    public static final int CONTROL_API = 1;

    public static final int KOMODO_API_APPSERVER = 9;

    public static final int KOMODO_API_LIVE_PRIMARY = 10;

    public static final int KOMODO_API_REPLAY = 12;

    public static final String KOMODO_INTERFACE = "KOMODO_GATEWAY";

    public static final String GATEWAY_INTERFACE = "GATEWAY";

    /**
     * See {@link #IS_PRIMARY} for the command.
     * */
    public static final String IS_PRIMARY_FUNCTION_NAME = "isPrimary";

    /**
     * See {@link #GGS_COMMAND} for the command.
     * */
    public static final String GGS_FUNCTION_NAME = "ggs";

    /**
     * IS_PRIMARY carries no CONTROL_API prefix, while GGS_COMMAND puts CONTROL_API first.
     */
    public static final String A_GW = ".a.gw";

    /**
     * Inbound function name used by {@link #IS_PRIMARY}.
     */
    public static final String IS_PRIMARY_INBOUND_NAME = "write";

    /**
     * Gateway command that calls the {@link #IS_PRIMARY_INBOUND_NAME} function with no arguments.
     */
    public static final Object[] IS_PRIMARY = new Object[]{A_GW, new Object[]{IS_PRIMARY_INBOUND_NAME, new Object[0]}};

    /**
     * Control API command that calls the {@link #GGS_FUNCTION_NAME} function on the gateway with no arguments.
     */
    public static final Object[] GGS_COMMAND = new Object[]{CONTROL_API, A_GW, new Object[]{GGS_FUNCTION_NAME, new Object[0]}};

    /**
     * Update flags are sent as ints, not booleans.
     */
    public static final int UPDATE_FALSE = 0;
    public static final int UPDATE_TRUE = 1;

    /**
     * NULL_INT takes Integer.MIN_VALUE, so MIN_INT is one above it. That keeps the smallest real
     * value from ever equalling the null marker.
     */
    public static final Integer NULL_INT = Integer.MIN_VALUE;
    public static final Integer MAX_INT = Integer.MAX_VALUE;
    public static final Integer MIN_INT = -Integer.MAX_VALUE;
    public static final String ADMINISTRATOR = "Administrator";
    public static final String GENERAL_API = "GENERAL";
    /**
     * SecurityToken is built with exactly this many bytes.
     */
    public static final int TOKEN_LENGTH = 8;

    public static final String ID_ALLOCATION_LOOKUP_FUNCTION_NAME = "idAllocationLookup";

    public static final String START_ENGINE_TIMER_FUNCTION_NAME = "startEngineTimer";

    public static final String INITIALIZE_ENGINE_FUNCTION_NAME = "initializeEngine";

    public static final String GATEWAY_STATUS_FUNCTION_NAME = "gatewayStatus";

    /**
     * Fixed correlation id for engine restart messages, derived from a name-based UUID.
     */
    public static final byte ENGINE_RESTART_MESSAGE_CORRELATION_ID[] = UUIDUtils.uuidToByteArray(UUID.nameUUIDFromBytes("engineRestartMessage"
            .getBytes(StandardCharsets.UTF_8)));

}
