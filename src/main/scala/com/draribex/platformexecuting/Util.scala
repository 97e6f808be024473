/*
 * Small shared helpers: a try/finally bracket, an implicit wrapper that closes a Closeable after
 * use through that bracket, a cross-product builder, and a blocking stream copy.
 */
package com.draribex.platformexecuting

import java.io.{ Closeable, InputStream, OutputStream }
import scala.collection.{ GenTraversableLike, GenTraversable }
import scala.collection.generic.CanBuildFrom

private[platformexecuting] object Util {
  /** cl is expected to not throw (basically a finally clause) */
  @inline
  def bracket[A, B](a: A)(f: A => B)(cl: A => Unit): B =
    try f(a)
    finally cl(a)

  final class OpenAs[A <: Closeable](val self: A) {
    @inline final def openAs[B](f: A => B): B = bracket(self)(f)(_.close)
  }

  @inline implicit def OpenAs[A <: Closeable](a: A): OpenAs[A] = new OpenAs(a)

  def map2[A, AS, B, C, CS](as: GenTraversableLike[A, AS], bs: GenTraversable[B])
    (f: (A, B) => C)
    (implicit o: CanBuildFrom[AS, C, CS])
    : CS = {
    // Pairs every a with every b, outer order first: as (1,2) and bs (x,y) give f(1,x), f(1,y),
    // f(2,x), f(2,y).
    as flatMap { a =>
      bs map { b => f(a, b) }
    }
  }

  def copyIO(i: InputStream, o: OutputStream): Unit = {
    val b = new Array[Byte](1024)
    @annotation.tailrec
    def lp: Unit = i read b match {
      case x if x < 0 => ()
      case 0 => lp
      case a => o.write(b, 0, a); lp
    }
    lp
  }
}
