package com.draribex
package platformexecuting

/** Support for capturing executables from the classpath.  The executable is
  * presumed to be in a resource path given by
  * `<resourceRoot>/<platformOs>/<platformArch>/<exe>`.
  */
object Capture {
  import scalaz._, Scalaz._

  private def execPath: Seq[String] =
    // An unset PATH yields no directories; empty entries are dropped.
    Option(System.getenv("PATH")).toSeq flatMap (
      _.split(java.io.File.pathSeparator) filterNot (_.isEmpty))

  /* Whether the running JVM reports a Windows operating system. */
  private[platformexecuting] lazy val isWindows =
    System.getProperty("os.name") startsWith "Windows"

  private def thisPlatformExes(base: String): NonEmptyList[String] =
    if (isWindows) NonEmptyList.nels(base |+| ".exe") else NonEmptyList.nels(base)

  private def platformExes(base: String, plat: Platform): NonEmptyList[String] =
    // The ".exe" suffix follows the target platform, not the running JVM.
    if (plat.os === "windows")
      NonEmptyList.nels(base |+| ".exe")
    else NonEmptyList.nels(base)

  /** The executable specified by an environment variable. */
  def explicitExe(env: String): Option[String \/ java.io.File] =
    Option(System.getenv(env)) map { ef => Some(new java.io.File(ef)).filter(_.exists) \/> "%s: not found; unset or fix %s first".format(ef, env) }

  /** The argument `exe` found on the execution PATH. */
  def implicitExe(exe: String, env: Option[String] = None): String \/ java.io.File =
    // The first existing candidate is returned.
    Util.map2(execPath.view, thisPlatformExes(exe).list.view)(new java.io.File(_, _)).find(_.exists) \/> "%s: not found; add directory to PATH%s".format(exe, (env map (" or set " |+| _)).orZero)

  def localExe(exe: String, env: Option[String]): String \/ java.io.File =
    // A set variable wins even when its file is missing; that yields an error rather than a PATH
    // search.
    env flatMap explicitExe getOrElse implicitExe(exe, env)

  /** The path internal to the resource system, as a hierarchical path naming
    * resources, at which the given platform's executable should be found.
    */
  def captureTo(exe: String, resourceRoot: String, platform: Platform): String = capturePaths(exe, resourceRoot, platform).head

  /** The paths internal to the resource system, as a hierarchical path naming
    * resources.
    */
  def capturePaths(exe: String, resourceRoot: String, platform: Platform): NonEmptyList[String] =
    // Applicative product over the platform and its compatible platforms, the exact platform
    // first, so captureTo's head is the native path. Example: root "bin", os "linux", arch
    // "x86_64", exe "tool" gives "bin/linux/x86_64/tool".
    ^(NonEmptyList.nel(platform, Platform.compatPlatforms(platform).toList), platformExes(exe, platform))((osarch, pe) => "%s/%s/%s/%s".format(resourceRoot, osarch.os, osarch.arch, pe))

  /** Returns an URI for the given executable filename, assuming it is found at
    * the conventional location underneath `resourceRoot`.
    */
  def capturedExe(exe: String, resourceRoot: String): Option[java.net.URI] = {
    val ccl = Thread.currentThread.getContextClassLoader

    // Without a platform spec, nothing is looked up.
    Platform.platformSpec flatMap (ps =>
      capturePaths(exe, resourceRoot, ps).list.view.map(pth => Option(ccl.getResource(pth))).collectFirst { case Some(url) => url.toURI })
  }
}
