/*
 * Tags slash-separated zip entry paths with a scalaz type tag and offers helpers that take a base
 * name, split at the last slash, switch to the native separator, or strip a root prefix. Each
 * helper except zipEntToNative returns a tagged name, so the results can feed one another.
 */
package com.draribex.platformexecuting

import scalaz._
import std.anyVal._
import std.string._
import syntax.equal._
import syntax.semigroup._
import syntax.std.option._
import java.io.File
import java.util.zip.ZipEntry

final class ZipEntName private ()
object ZipEntName {
  private[platformexecuting]
  def apply(s: String): String @@ ZipEntName =
    Tag[String, ZipEntName](s)

  def from(z: ZipEntry): String @@ ZipEntName =
    Tag(z.getName)

  private[this] val zebn = "([^/]+)/?$".r // Base name OR rightmost directory of a zipent.
  private[platformexecuting] def zipEntBaseName(zen: String @@ ZipEntName): String @@ ZipEntName =
    // For "a/b/" this gives "b"; when nothing matches, as with "" or "/", it gives "".
    apply(zebn.findFirstMatchIn(zen).cata(_.group(1), ""))

  private[platformexecuting]
  def zipEntSplit(zen: String @@ ZipEntName):
      (String @@ ZipEntName, String @@ ZipEntName) = {
    val slash = zen.lastIndexOf('/')
    // For "a/b/c" this gives ("a/b", "c"); with no slash the prefix is "".
    Tag.subst[String, ({type L[a] = (a, a)})#L, ZipEntName](if (slash < 0) ("", zen) else (zen.substring(0, slash), zen.substring(slash + 1)))
  }

  private[platformexecuting]
  def zipEntToNative(zen: String @@ ZipEntName): String =
    if (File.separatorChar === '/') zen
    else zen.replace("/", File.separator)

  private[platformexecuting]
  def relativizeZipEnt(root: String @@ ZipEntName, zen: String @@ ZipEntName) = {
    val pref = (root:String) |+| (if (root.endsWith("/")) "" else "/")
    val here = if (root.endsWith("/")) root.substring(0, root.length - 1) else root
    // With root "a" or "a/", "a/x" becomes "x" and "a" becomes "", while "b/x" is returned
    // unchanged.
    apply(if (zen.startsWith(pref)) zen.substring(pref.length)
          else if ((zen:String) === here) ""
          else zen)
  }
}
