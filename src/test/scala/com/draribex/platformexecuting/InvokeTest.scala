/*
 * Tests Invoke.withInvokableExe, which hands a runnable file to the function and returns its
 * result in a disjunction. A copy captured in a jar is used only when the local lookup fails, and
 * that copy is deleted afterwards.
 */
package com.draribex.platformexecuting

import java.io.File

import org.junit.Test
import org.junit.Assert._
import scala.sys.process._
import scalaz._

import TestJars._

class InvokeTest {
  implicit val str = TempFileStrategy.javaIoDeleteNow

  @Test def extractsMarksAndReleasesTheCapturedExe(): Unit = withClassLoader(jar(Capture.captureTo("pe-hello", "bin", spec) -> script)) {
    var used: Option[File] = None
    val out = Invoke.withInvokableExe("pe-hello", "bin", Some("PE_UNSET_EXE")) { f =>
      used = Some(f)
      Seq(f.getPath, "world").!!
    }
    assertEquals(\/-("hello world\n"), out)
    assertFalse(used.get.exists)
  }

  @Test def prefersTheLocalExeAndKeepsIt(): Unit = withClassLoader(jar(Capture.captureTo("sh", "bin", spec) -> script)) {
    val local = Capture.localExe("sh", None)
    // sh is on the PATH, so the jar's script is ignored, and identity returns the local File
    // unchanged.
    assertEquals(local, Invoke.withInvokableExe("sh", "bin", None)(identity))
    assertTrue(local exists (_.exists))
  }

  @Test def neitherFoundGivesTheLocalLookupsMessage(): Unit =
    // When neither source has the exe, the result is exactly the left value of the local lookup.
    assertEquals(Capture.localExe("pe-hello", Some("PE_UNSET_EXE")),
      Invoke.withInvokableExe("pe-hello", "bin", Some("PE_UNSET_EXE"))(identity))
}
