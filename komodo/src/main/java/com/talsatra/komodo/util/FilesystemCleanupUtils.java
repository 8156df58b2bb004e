package com.talsatra.komodo.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.stream.Stream;

import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressFBWarnings("RCN_REDUNDANT_NULLCHECK_WOULD_HAVE_BEEN_A_NPE")
public class FilesystemCleanupUtils {

  private static final Logger LOG = LoggerFactory.getLogger(FilesystemCleanupUtils.class);

  /**
   * Deletes files ending with the provided suffix in the provided directory and all of its
   * subdirectories
   *
   * @param dir the directory to start the recursive delete from
   * @param suffix the suffix to delete
   * @return true if all files ending in {@code suffix} were successfully deleted under {@code dir},
   *     including subdirectories. False otherwise (even if no files were deleted)
   */
  public static boolean recursiveDeleteFilesEndingWith(Path dir, String suffix) {
    // A missing dir makes Files.walk throw an IOException, so the method logs and returns false.
    try (Stream<Path> stream = Files.walk(dir)) {
      // The filter keeps only paths whose delete failed, so a count of 0 means nothing failed. If
      // no path matches, the method also returns true.
      return stream.filter(path -> {
        // The suffix is tested against the whole path string, and directories can match too.
        // File.delete fails on a non-empty directory.
        if (path.toString().endsWith(suffix)) {
          File pathAsFile = path.toFile();
          return !pathAsFile.delete();
        }
        return false;
      }).count() == 0;
    } catch (IOException e) {
      LOG.error("Unable to delete files ending in {} from {}", suffix, dir, e);
      return false;
    }
  }


  /**
   * Recursively walk through a directory tree and delete all files that were not modified on or
   * after the provided minLastModifiedToKeep.
   * <p>
   * The parent directory is NOT deleted, even if there are no files under a directory.
   *
   * @param dirPath the directory to delete files from.
   * @param minLastModifiedToKeep the newer cutoff for files to keep. Files modified prior to this
   *     instant will be deleted.
   */
  public static void deleteFilesNotModifiedSince(Path dirPath,
                                                 Instant minLastModifiedToKeep) throws IOException {
    // Both times are truncated to whole seconds, so sub-second differences never cause a delete.
    // With a cutoff of 10:00:00.700, a file modified at 10:00:00.200 is kept.
    final Instant cutoff = minLastModifiedToKeep.truncatedTo(ChronoUnit.SECONDS);

    // The path must be absolute and an existing directory, otherwise IllegalArgumentException.
    Preconditions.checkArgument(dirPath.isAbsolute());
    Preconditions.checkArgument(Files.isDirectory(dirPath));

    // Walk the whole directory tree and delete files last modified before the cutoff
    Files.walkFileTree(dirPath, new FileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes att) {
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        final Instant lastMod = Files.getLastModifiedTime(file).toInstant()
            .truncatedTo(ChronoUnit.SECONDS);

        // Only regular visits delete anything. Directories are always left in place, even when
        // empty.
        if (lastMod.isBefore(cutoff)) {
          Files.delete(file);
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, IOException exc) {
        if (exc != null) {
          // Rethrows as an unchecked exception, which aborts the rest of the walk.
          Throwables.propagate(exc);
        }

        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException e) {
        if (e != null) {
          Throwables.propagate(e);
        }
        return FileVisitResult.CONTINUE;
      }
    });
  }

}
