/*
 * Tests Capture's two ways of finding an executable. localExe looks first at an environment
 * variable and then at the PATH, and returns a scalaz disjunction whose left side is an error
 * message. capturePaths and captureTo build resource paths under a root for a platform, and
 * capturedExe finds such a path on the thread's context class loader. The fixture jars and the
 * loader swap come from TestJars.
 */
package com.draribex.platformexecuting

import java.io.File

import org.junit.Test
import org.junit.Assert._
import scalaz._

import TestJars._

/** Surefire sets PE_PRESENT_EXE to pom.xml and PE_MISSING_EXE to a file that does not exist. */
class CaptureTest {
  @Test def localExePrefersTheVariableThenThePath(): Unit = {
    assertEquals(\/-(new File(System.getenv("PE_PRESENT_EXE"))), Capture.localExe("sh", Some("PE_PRESENT_EXE")))
    // A set variable naming a missing file is an error, even though sh is on the PATH.
    assertTrue(Capture.localExe("sh", Some("PE_MISSING_EXE")).swap.exists(_ contains "PE_MISSING_EXE"))
    // PE_UNSET_EXE is not set, so the lookup falls back to the PATH, and toOption drops any error
    // message.
    val sh = Capture.localExe("sh", Some("PE_UNSET_EXE")).toOption
    assertEquals(Some("sh"), sh map (_.getName))
    assertTrue(sh exists (_.canExecute))
  }

  @Test def localExeNotFoundNamesPathAndVariable(): Unit =
    assertEquals(-\/("pe-no-such-exe: not found; add directory to PATH or set PE_UNSET_EXE"),
      Capture.localExe("pe-no-such-exe", Some("PE_UNSET_EXE")))

  @Test def capturePathsPutTheExactPlatformFirst(): Unit = {
    val amd64 = Platform.mk("Linux", "x86_64")
    // For amd64 the exact directory comes first and the x86 fallback second, and captureTo takes
    // the first. Windows adds ".exe", and x86 has no fallback.
    assertEquals(List("bin/linux/amd64/tool", "bin/linux/x86/tool"), Capture.capturePaths("tool", "bin", amd64).list)
    assertEquals("bin/linux/amd64/tool", Capture.captureTo("tool", "bin", amd64))
    assertEquals(List("bin/windows/x86/tool.exe"), Capture.capturePaths("tool", "bin", Platform.mk("Windows", "x86")).list)
  }

  @Test def capturedExeFindsTheResourceOnTheContextClassLoader(): Unit = {
    // spec is the running platform, so capturedExe's own lookup reaches the path that the jar was
    // written under. For "other" there is no entry, so the result is None.
    val path = Capture.captureTo("tool", "bin", spec)
    val j = jar(path -> script)
    withClassLoader(j) {
      assertEquals(Some(jarEntry(j, path)), Capture.capturedExe("tool", "bin"))
      assertEquals(None, Capture.capturedExe("other", "bin"))
    }
  }
}
