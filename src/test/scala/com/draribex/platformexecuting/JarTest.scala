/*
 * Tests Jar. jarURI splits a nested jar: URI into the outer file URI and a chain of entry names.
 * withOpenFile streams the innermost entry. extract and extractTemp copy an entry to a temp file
 * under a TempFileStrategy, and extractDirectory and extractTempDir unpack a directory entry under
 * a TempDirStrategy. The fixture jars are written to temp files at test time.
 */
package com.draribex.platformexecuting

import java.io.File
import java.net.URI

import org.junit.Test
import org.junit.Assert._
import scalaz._

import TestJars._

class JarTest {
  private val text = "text".getBytes("UTF-8")
  /**
   * outer holds a nested jar at a/inner.jar, which contains d/c.txt, plus top.txt at the top
   * level. It is lazy, so it is built on first use.
   */
  private lazy val outer = jar("a/inner.jar" -> zipBytes("d/c.txt" -> text), "top.txt" -> text)

  @Test def jarURISplitsNestedJars(): Unit = {
    // Two "jar:" prefixes pair with two "!/" separators. extract is file:/a.jar, out is b.jar then
    // d/c.txt, and baseName is the last segment.
    val ju = Jar.jarURI(new URI("jar:jar:file:/a.jar!/b.jar!/d/c.txt")).get
    assertEquals(new URI("file:/a.jar"), ju.extract)
    assertEquals(List("b.jar", "d/c.txt"), ju.out.list)
    assertEquals("c.txt", ju.baseName: String)
    // Entry names are percent-encoded in a URI, where a "+" is a plain plus.
    assertEquals(List("b c.jar", "d/c+d.txt"), Jar.jarURI(new URI("jar:jar:file:/a.jar!/b%20c.jar!/d/c+d.txt")).get.out.list)
    // A plain file URI, or a jar URI with no "!/" entry, gives None.
    assertEquals(None, Jar.jarURI(new URI("file:/a.jar")))
    assertEquals(None, Jar.jarURI(new URI("jar:file:/a.jar")))
  }

  @Test def withOpenFileReadsTheInnermostEntry(): Unit = {
    def readAll(u: URI) = Jar.jarURI(u).get withOpenFile { i => scala.io.Source.fromInputStream(i, "UTF-8").mkString }
    assertEquals(\/-("text"), readAll(jarEntry(outer, "a/inner.jar", "d/c.txt")))
    assertEquals(\/-("text"), readAll(jarEntry(outer, "top.txt")))
    // A missing entry comes back as a Left instead of throwing.
    assertTrue(readAll(jarEntry(outer, "a/inner.jar", "d/none")).isLeft)
  }

  @Test def extractCopiesToATempFileAndReleasesIt(): Unit = {
    var seen = List.empty[File]
    // tapAcquiredFile records each file the strategy hands out, so the test can check its name and
    // its deletion afterwards.
    val str = TempFileStrategy.javaIoDeleteNow.tapAcquiredFile((_, f) => seen ::= f)
    assertEquals(\/-("text"), Jar.extract(jarEntry(outer, "a/inner.jar", "d/c.txt"))(read)(str))
    // The temp file keeps the ".txt" suffix of the entry's base name.
    assertEquals(List(true), seen map (_.getName endsWith ".txt"))
    assertFalse(seen.head.exists)
    // javaIo keeps the file until the JVM exits.
    val kept = Jar.extractTemp(jarEntry(outer, "top.txt"))(TempFileStrategy.javaIo)
    assertEquals(Some("text"), kept.toOption map (f => read(f._2)))
  }

  @Test def extractUsesFileURIsInPlaceAndRefusesOtherSchemes(): Unit = {
    implicit val str = TempFileStrategy.javaIoDeleteNow
    assertEquals(\/-(outer), Jar.extract(outer.toURI)(identity))
    assertTrue(outer.exists)
    assertEquals(-\/("http can't be extracted; must be jar or file"), Jar.extract(new URI("http://localhost/x"))(identity))
    // A jar URI whose inner scheme is http is refused, and the message names the jar scheme.
    assertEquals(-\/("jar can't be extracted; must be jar or file"), Jar.extract(new URI("jar:http://localhost/a.jar!/x"))(identity))
    assertTrue(Jar.extract(jarEntry(outer, "none"))(identity).isLeft)
  }

  @Test def extractDirectoryCopiesTheTree(): Unit = {
    // The jar has an explicit "lib/" directory entry, two files under lib, and a sibling lib2
    // whose name starts with the same prefix.
    val j = jar(("lib/" -> Array[Byte]()) +: Seq("lib/a.txt", "lib/sub/b.txt", "lib2/x.txt").map(_ -> text): _*)
    val got = Jar.extractDirectory(jarEntry(j, "lib"))({ d =>
      (d.getName take 3, d.list.toList.sorted, read(new File(d, "sub/b.txt")))
    })(TempDirStrategy.javaIoNeverDelete)
    assertEquals(\/-(("lib", List("a.txt", "sub"), "text")), got)
  }

  @Test def extractDirectoryRefusesEntriesOutsideTheTarget(): Unit = {
    val escape = "pe-escape-" + System.nanoTime
    // The first lands in a directory outside the target, the second is a file named ".." in it.
    for (evil <- Seq("evil/../" + escape + "/x", "evil/..")) {
      val got = Jar.extractTempDir(jarEntry(jar("evil/ok.txt" -> text, evil -> text), "evil"))(TempDirStrategy.javaIoNeverDelete)
      // The whole extraction fails with a Left naming the bad entry, even though evil/ok.txt is
      // valid.
      assertEquals(-\/("Entry outside of target directory: " + evil), got)
    }
    // The escape directory was never created, so the entry was refused before anything was
    // written.
    assertFalse(new File(System.getProperty("java.io.tmpdir"), escape).exists)
  }
}
