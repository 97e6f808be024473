/*
 * Normalizes OS and architecture names into lowercase, classpath-safe tokens and builds the
 * current platform from JVM system properties.
 */
package com.draribex.platformexecuting

import scalaz._, Scalaz._

import java.util.Locale.ROOT
import java.io.File.{pathSeparator, separator}

/** Information about the underlying platform relevant to loading native code.
  */
final case class Platform private (os: String, arch: String)

object Platform {
  def mk(os: String, arch: String) =
    new Platform(classpathSafe(os), classpathSafe(unaliasArch(arch)))

  private val archAliases = Seq(
    "amd64" -> Seq("x86_64")
  , "x86" -> Seq("i686", "i386")
  )

  private def unaliasArch(a: String) =
    // Maps e.g. "x86_64" to "amd64" and "i386" to "x86"; unknown names pass through unchanged.
    archAliases.find(_._2 find (a ===) isDefined).map(_._1) getOrElse a

  private def classpathSafe(p: String) =
    // Space, slash, backslash and colon become underscores, e.g. "Mac OS X" becomes "mac_os_x".
    p.replaceAll("""[ \\/:]""", "_").toUpperCase(ROOT).toLowerCase(ROOT)

  def compatPlatforms(spec: Platform) = spec match {
    case Platform(os, "amd64") => Seq(Platform(os, "x86"))
    case _ => Seq()
  }

  @inline private[this] def windows = "Windows"

  def platformSpec =
    // Both options must be Some; without os.name, Windows is inferred from "\" and ";" separators.
    ^(Option(System.getProperty("os.name")) map { os =>
      if (os startsWith windows) windows else os
    } orElse (
      (separator === "\\" && pathSeparator === ";") option windows
    ), Option(System.getProperty("os.arch")))(mk)
}
