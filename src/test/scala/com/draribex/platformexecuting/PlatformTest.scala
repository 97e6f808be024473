/*
 * Tests Platform. platformSpec reads the os.name and os.arch system properties, mk normalises
 * names, and compatPlatforms lists fallbacks. withProps changes properties only for the length of
 * one call.
 */
package com.draribex.platformexecuting

import org.junit.Test
import org.junit.Assert._

class PlatformTest {
  /**
   * A null value clears the property. The old values are restored, or cleared if they were absent,
   * in finally, so they come back even if f throws.
   */
  private def withProps[A](props: (String, String)*)(f: => A): A = {
    val old = props map { case (k, _) => k -> Option(System.getProperty(k)) }
    props foreach { case (k, v) => if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    try f finally old foreach { case (k, v) => v.fold(System.clearProperty(k))(System.setProperty(k, _)) }
  }

  @Test def platformSpecReadsOsNameAndArch(): Unit = {
    // "Windows 10" becomes "windows" and x86_64 becomes amd64.
    assertEquals(Some(Platform.mk("windows", "amd64")),
      withProps("os.name" -> "Windows 10", "os.arch" -> "x86_64")(Platform.platformSpec))
    // Without os.name, only Windows' separators tell the OS; on this Unix JVM there is no spec.
    assertEquals(None, withProps("os.name" -> null)(Platform.platformSpec))
  }

  @Test def mkNormalisesNames(): Unit = {
    // mk lowercases the OS name and turns its spaces into underscores.
    assertEquals(("mac_os_x", "amd64"), Platform.unapply(Platform.mk("Mac OS X", "x86_64")).get)
    assertEquals("x86", Platform.mk("Linux", "i386").arch)
    assertEquals("aarch64", Platform.mk("Linux", "aarch64").arch)
  }

  @Test def x86IsTheFallbackOfAmd64Only(): Unit = {
    // Only amd64 has a fallback, x86; aarch64 has none.
    assertEquals(Seq(Platform.mk("linux", "x86")), Platform.compatPlatforms(Platform.mk("linux", "amd64")))
    assertEquals(Seq(), Platform.compatPlatforms(Platform.mk("linux", "aarch64")))
  }
}
