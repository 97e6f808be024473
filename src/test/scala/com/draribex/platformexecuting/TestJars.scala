package com.draribex.platformexecuting

import java.io.{ ByteArrayOutputStream, File, FileOutputStream }
import java.net.{ URI, URLClassLoader }
import java.util.zip.{ ZipEntry, ZipOutputStream }

import Util.OpenAs

/** Jars that the tests read, written at test time into temp files. */
object TestJars {
  /** The running platform, as the library names its captured directories. */
  lazy val spec: Platform = Platform.platformSpec.get

  val script = "#!/bin/sh\necho hello \"$@\"\n".getBytes("UTF-8")

  def zipBytes(entries: (String, Array[Byte])*): Array[Byte] = {
    val bo = new ByteArrayOutputStream
    OpenAs(new ZipOutputStream(bo)) openAs { zo =>
      entries foreach { case (n, b) => zo.putNextEntry(new ZipEntry(n)); zo.write(b); zo.closeEntry() }
    }
    bo.toByteArray
  }

  def jar(entries: (String, Array[Byte])*): File = {
    val f = File.createTempFile("pe-test", ".jar")
    f.deleteOnExit()
    OpenAs(new FileOutputStream(f)) openAs { _ write zipBytes(entries: _*) }
    f
  }

  /** `jar:jar:file:/a.jar!/b.jar!/c` for `jarEntry(a, "b.jar", "c")`. */
  def jarEntry(jar: File, path: String*): URI =
    new URI(("jar:" * path.length) + jar.toURI + path.map("!/" + _).mkString)

  /** Runs `f` with `jar` on the thread's context class loader, restoring the old loader after. */
  def withClassLoader[A](jar: File)(f: => A): A = {
    val t = Thread.currentThread
    val old = t.getContextClassLoader
    t.setContextClassLoader(new URLClassLoader(Array(jar.toURI.toURL), old))
    try f finally t.setContextClassLoader(old)
  }

  def read(f: File): String = new String(java.nio.file.Files.readAllBytes(f.toPath), "UTF-8")
}
