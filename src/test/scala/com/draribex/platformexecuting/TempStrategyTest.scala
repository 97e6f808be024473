/*
 * Tests TempFileStrategy's name handling and the bracket helper, which releases an acquired temp
 * file even when the body throws.
 */
package com.draribex.platformexecuting

import java.io.File

import org.junit.Test
import org.junit.Assert._
import scalaz._

import TempStrategy.Bracket._

class TempStrategyTest {
  @Test def splitBasenameAtTheLastDot(): Unit = {
    assertEquals(("a.b", ".txt"), TempFileStrategy.splitBasename("a.b.txt"))
    // A leading dot gives an empty base. A name with no dot gets ".tmp".
    assertEquals(("", ".rc"), TempFileStrategy.splitBasename(".rc"))
    assertEquals(("tool", ".tmp"), TempFileStrategy.splitBasename("tool"))
  }

  @Test def shortPrefixesBecomeZzz(): Unit = {
    // "ab" is shorter than the three-character prefix File.createTempFile requires, so it is
    // replaced by "zzz".
    val f = TempFileStrategy.jioCreateTempFile("ab.txt")
    f.delete()
    assertTrue(f.getName, f.getName.startsWith("zzz") && f.getName.endsWith(".txt"))
  }

  @Test def bracketReleasesWhenTheFunctionThrows(): Unit = {
    val str = TempFileStrategy.javaIoDeleteNow
    val (fid, file) = str.acquire("held.txt")
    val e = new RuntimeException("boom")
    try {
      str.bracketU(\/-((Some(fid), file)): String \/ (Option[File], File), (_: File) => throw e)
      fail("no exception")
    } catch { case x: RuntimeException => assertSame(e, x) }
    assertFalse(file.exists)
  }
}
