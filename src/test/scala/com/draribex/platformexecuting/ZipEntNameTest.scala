/*
 * Tests ZipEntName's helpers for base names, splitting and relativising entry names; these helpers
 * treat a trailing slash as marking a directory.
 */
package com.draribex.platformexecuting

import org.junit.Test
import org.junit.Assert._

import ZipEntName._

class ZipEntNameTest {
  @Test def baseNameIsTheLastFileOrDirectory(): Unit = {
    assertEquals("c", zipEntBaseName(ZipEntName("a/b/c")): String)
    assertEquals("b", zipEntBaseName(ZipEntName("a/b/")): String)
    // "/" has no name segment, so the base name is empty.
    assertEquals("", zipEntBaseName(ZipEntName("/")): String)
  }

  @Test def splitAtTheLastSlash(): Unit = {
    assertEquals(("a/b", "c"), zipEntSplit(ZipEntName("a/b/c")))
    assertEquals(("a/b", ""), zipEntSplit(ZipEntName("a/b/")))
    // With no slash, the directory part is empty.
    assertEquals(("", "c"), zipEntSplit(ZipEntName("c")))
  }

  @Test def relativizeAgainstADirectory(): Unit = {
    def rel(root: String, zen: String): String = relativizeZipEnt(ZipEntName(root), ZipEntName(zen))
    assertEquals("a/b", rel("lib", "lib/a/b"))
    assertEquals("a/b", rel("lib/", "lib/a/b"))
    // The root itself relativises to "", whether or not it has a trailing slash.
    assertEquals("", rel("lib/", "lib"))
    // A sibling sharing the prefix is outside the root and comes back unchanged.
    assertEquals("lib2/x", rel("lib", "lib2/x"))
  }
}
