package com.talsatra.komodo.client;

import java.util.List;

/**
 * Endpoints are plain strings, and their format is up to the implementation.
 */
public interface NameResolver {

  /**
   * Retrieve all the available endpoints.
   *
   * @return A list of all the available endpoints
   */
  List<String> resolve();
}
