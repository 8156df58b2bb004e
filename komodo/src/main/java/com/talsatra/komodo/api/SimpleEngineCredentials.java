/*
 * Builds fixed engine credentials: the identity is stored on its own and also placed first in a
 * nine-slot positional payload, along with constant defaults and the optional user details.
 */
package com.talsatra.komodo.api;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;

@SuppressFBWarnings("EI_EXPOSE_REP")
public final class SimpleEngineCredentials implements EngineCredentials {

    private final String identity;

    private final Object[] payload;

    private static final int[] primaryIds = null;
    private static final int[] secondaryIds = null;

    private static final Integer nullInt = Integer.MIN_VALUE;
    private static final String DEFAULT_TENANT = "Default";

    public SimpleEngineCredentials(String identity) {
        this(identity, null, null);
    }

    public SimpleEngineCredentials(String identity, String userUuid, Integer userGroupsLocalId) {
        this.identity = identity;

        // the user UUID is sent as UTF-8 bytes
        byte[] userUuidBytes = userUuid == null ? null : userUuid.getBytes(StandardCharsets.UTF_8);

        // Slot order is positional; the sixth slot holds the hash code of the thread running this
        // constructor, so credentials built on different threads can differ there.
        payload = new Object[]{identity, primaryIds, secondaryIds, nullInt, DEFAULT_TENANT, Thread.currentThread().hashCode(), 0,
                userUuidBytes, userGroupsLocalId};
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public Object getPayload() {
        // Returns the internal array itself, so a caller's changes to it show up in later calls.
        return payload;
    }
}
