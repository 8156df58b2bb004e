package com.talsatra.komodo.api;

/**
 * Represents the credentials used to authenticate with the engine.
 *
 */
public interface EngineCredentials {

    /**
     * The credential ID that is used to authenticate with the engine.
     *
     * @return Credential ID used to identify the user to the engine
     */
    String getIdentity();

    /**
     * The credential payload object.
     *
     * @return Credential payload object
     */
    Object getPayload();
}
