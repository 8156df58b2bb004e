/*
 * Checked exception thrown when a requested IdBlock clashes with one already in place.
 */
package com.talsatra.komodo.api.exceptions;

import com.talsatra.komodo.api.IdBlock;

public class AllocationConflictException extends Exception {

  static final long serialVersionUID = 1L;
  private IdBlock existingIdBlock;
  private IdBlock newBlock;

  public AllocationConflictException(IdBlock newBlock, IdBlock existingBlock) {
    // Both blocks are kept as fields, so a caller can see which existing allocation blocked the
    // request.
    super(String.format("Requested %s conflicts with existing %s", newBlock, existingBlock));

    this.newBlock = newBlock;
    this.existingIdBlock = existingBlock;
  }

  public IdBlock getExistingIdBlock() {
    return existingIdBlock;
  }

  public IdBlock getNewBlock() {
    return newBlock;
  }
}
