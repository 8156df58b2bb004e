/*
 * Immutable value holding a filename's name and extension, both required non-null, with equality,
 * hashing and text form built from those two fields only.
 */
package com.talsatra.komodo.util.io;

final class AutoValue_Filename extends Filename {

  private final String name;

  private final String extension;

  /**
   * Each argument is checked before its field is set, so a null fails with a NullPointerException
   * naming that field and no half-built object escapes.
   */
  AutoValue_Filename(
      String name,
      String extension) {
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (extension == null) {
      throw new NullPointerException("Null extension");
    }
    this.extension = extension;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getExtension() {
    return extension;
  }

  @Override
  public String toString() {
    // With name "execution03" and empty extension this gives "Filename{name=execution03,
    // extension=}".
    return "Filename{"
        + "name=" + name + ", "
        + "extension=" + extension
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any Filename counts as equal when both parts match, read through its getters, so other
    // Filename implementations compare by value too.
    if (o instanceof Filename) {
      Filename that = (Filename) o;
      return this.name.equals(that.getName())
          && this.extension.equals(that.getExtension());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplying before each XOR makes the order of the fields matter, so swapping name and
    // extension usually changes the hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= extension.hashCode();
    return h$;
  }

}
