/*
 * Finds an executable file, preferring a local one, else extracting a captured resource to a
 * temporary file marked executable, and runs a function on it through the strategy's bracketU.
 */
package com.draribex.platformexecuting

import TempStrategy.Bracket._
import scalaz._, Scalaz._

object Invoke {
  // Prefers the local executable; otherwise extracts the captured one and marks it executable.
  def tempInvokableExe(
    exe: String, resourceRoot: String, env: Option[String]
  )(implicit str: TempFileStrategy):
      String \/ (Option[str.Fid], java.io.File) = {
    // A local hit has no temp-file id, so it is paired with None; if nothing is captured either,
    // this local failure is returned.
    val local = Capture.localExe(exe, env) strengthL None
    local orElse
      (Capture.capturedExe(exe, resourceRoot) cata (
        resource => Jar.extractTemp(resource)(
          str.tapAcquiredFile((_, tfi) => tfi setExecutable true))
        , local))
  }

  def withInvokableExe[A](
    exe: String, resourceRoot: String, env: Option[String]
  )(f: java.io.File => A)(implicit str: TempFileStrategy
  ): String \/ A =
    str bracketU (tempInvokableExe(exe, resourceRoot, env), f)
}
