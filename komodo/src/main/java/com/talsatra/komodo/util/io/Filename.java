package com.talsatra.komodo.util.io;

import com.talsatra.komodo.api.AutoGson;
import com.google.auto.value.AutoValue;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.concurrent.Immutable;

import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.io.Files;

/**
 * Local representation of a Filename which separates the name and extension of a file.
 */
@AutoGson
@Immutable
@AutoValue
public abstract class Filename {
  /**
   * Creates a Filename instance from a given Path.
   *
   * @param path : Path to the file.
   * @return Filename instance
   * @throws IllegalArgumentException : If the Path's getNameCount method returns a non-positive
   *                                  number.
   * @throws NullPointerException     : If either the name or extension values are null for the
   *                                  given path.
   */
  @SuppressFBWarnings
  (
      value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE",
      justification = "The getNameCount() check for the case where getFileName returns null."
  )
  public static Filename from(Path path) {
    // A root path has zero name elements and a null getFileName, so this check prevents a
    // NullPointerException below.
    if (path.getNameCount() <= 0) {
      throw new IllegalArgumentException("Invalid Path; getNameCount is zero.");
    }
    final String filename = path.getFileName().toString();
    // Guava splits at the last dot: "archive.tar.gz" gives name "archive.tar" and extension "gz";
    // "README" gives extension "".
    final String name = Files.getNameWithoutExtension(filename);
    Preconditions.checkNotNull(name, "Unable to extract name from %s", filename);
    final String extension = Files.getFileExtension(filename);
    Preconditions.checkNotNull(extension, "Unable to extract extension from %s", filename);
    return fromParts(name, extension);
  }

  /**
   * Creates a Filename instance from the individual parts of a filename.
   *
   * @param name      : File name without extension.
   * @param extension : Extension of the file.
   * @return Filename instance
   */
  public static Filename fromParts(String name, String extension) {
    // The generated AutoValue constructor rejects null name or extension with a
    // NullPointerException.
    return new AutoValue_Filename(name, extension);
  }

  /**
   * Converts current filename into path.
   * @return Path representing the existing filename.
   */
  public Path toPath() {
    // Only the bare file name is kept, so any parent directories of the source path are lost.
    return Paths.get(getFilename());
  }

  /**
   * Gets the full filename as a String value.
   *
   * @return String
   */
  public String getFilename() {
    // The dot is added only for a non-empty extension, so "file." comes back as "file".
    return getName() + (getExtension().isEmpty() ? "" : "." + getExtension());
  }

  /**
   * Get the name of the file without the extension.
   *
   * @return name of the file without the extension.
   */
  public abstract String getName();

  /**
   * Get the extension of the file without the name.
   *
   * @return extension of the file without the name.
   */
  public abstract String getExtension();

}
