package com.talsatra.komodo.util;

/**
 * Represents whether a target is
 * reachable or not from Komodo
 */
public enum ConnectivityState {
  /**
   * Reachable state represents
   * whether a target can be used
   * for connections
   */
  REACHABLE,
  /**
   * Unreachable state represents
   * that Komodo is unable to use the target
   * for connection attempts
   */
  UNREACHABLE
}
