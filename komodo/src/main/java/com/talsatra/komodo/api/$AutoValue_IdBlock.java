/*
 * Holds an immutable block made of an object type, a first id, a last id and a shard, with equals
 * and hashCode over all four values. Instances come only through the nested Builder: each setter
 * records one value, and autoBuild checks that every property was given before it calls the
 * AutoValue_IdBlock constructor. toBuilder starts a Builder pre-filled from an existing block.
 */
package com.talsatra.komodo.api;

abstract class $AutoValue_IdBlock extends IdBlock {

  private final ShardedProcessObjectType objectType;

  private final int firstId;

  private final int lastId;

  private final int shard;

  $AutoValue_IdBlock(
      ShardedProcessObjectType objectType,
      int firstId,
      int lastId,
      int shard) {
    // objectType is the only reference property, so it is the only one checked for null; the ints
    // cannot be null.
    if (objectType == null) {
      throw new NullPointerException("Null objectType");
    }
    this.objectType = objectType;
    this.firstId = firstId;
    this.lastId = lastId;
    this.shard = shard;
  }

  @Override
  public ShardedProcessObjectType getObjectType() {
    return objectType;
  }

  @Override
  public int getFirstId() {
    return firstId;
  }

  @Override
  public int getLastId() {
    return lastId;
  }

  @Override
  public int getShard() {
    return shard;
  }

  @Override
  public String toString() {
    return "IdBlock{"
        + "objectType=" + objectType + ", "
        + "firstId=" + firstId + ", "
        + "lastId=" + lastId + ", "
        + "shard=" + shard
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof IdBlock) {
      IdBlock that = (IdBlock) o;
      // Reads the other object through its getters, so any IdBlock with the same four values is
      // equal, whatever its class.
      return this.objectType.equals(that.getObjectType())
          && this.firstId == that.getFirstId()
          && this.lastId == that.getLastId()
          && this.shard == that.getShard();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in that field's hash. Fields
    // go in the order equals checks them, so blocks that are equal always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= objectType.hashCode();
    h$ *= 1000003;
    h$ ^= firstId;
    h$ *= 1000003;
    h$ ^= lastId;
    h$ *= 1000003;
    h$ ^= shard;
    return h$;
  }

  @Override
  public IdBlock.Builder toBuilder() {
    return new AutoValue_IdBlock.Builder(this);
  }

  static class Builder extends IdBlock.Builder {
    private ShardedProcessObjectType objectType;
    private int firstId;
    private int lastId;
    private int shard;
    /**
     * Bit mask of the int properties that have been set: 1 is firstId, 2 is lastId and 4 is shard,
     * so 7 means all three. objectType is tracked by being non-null instead, since an int has no
     * null.
     */
    private byte set$0;
    Builder() {
    }
    Builder(IdBlock source) {
      this.objectType = source.getObjectType();
      this.firstId = source.getFirstId();
      this.lastId = source.getLastId();
      this.shard = source.getShard();
      // A copy of an existing block starts with every bit set, so autoBuild succeeds even if no
      // setter is called.
      set$0 = (byte) 7;
    }
    @Override
    public IdBlock.Builder setObjectType(ShardedProcessObjectType objectType) {
      if (objectType == null) {
        throw new NullPointerException("Null objectType");
      }
      this.objectType = objectType;
      return this;
    }
    @Override
    public IdBlock.Builder setFirstId(int firstId) {
      this.firstId = firstId;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public IdBlock.Builder setLastId(int lastId) {
      this.lastId = lastId;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public IdBlock.Builder setShard(int shard) {
      this.shard = shard;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    IdBlock autoBuild() {
      // Example: with objectType, firstId and shard set but not lastId, set$0 is 1|4 = 5, not 7,
      // so the exception reads "Missing required properties: lastId".
      if (set$0 != 7
          || this.objectType == null) {
        StringBuilder missing = new StringBuilder();
        if (this.objectType == null) {
          missing.append(" objectType");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" firstId");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" lastId");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" shard");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_IdBlock(
          this.objectType,
          this.firstId,
          this.lastId,
          this.shard);
    }
  }

}
