package com.draribex.platformexecuting

import java.io.{File, IOException}
import scalaz._, syntax.functor._, syntax.id._, syntax.std.option._

/** A strategy that creates temporary files, and when they are no longer
  * needed, disposes of them.
  *
  * Implementations correspond roughly to interpreters, while the `bracket`
  * that is generic across all implementations is pure method sequencing.
  */
sealed abstract class TempStrategy[R] {
  /** The type of handles used to track temp files.  Generally not the same
    * as what the client will use to refer to the file.
    */
  type Fid

  /** Acquire a temp resource whose name is derived from `basename`. */
  def acquire(basename: String): (Fid, R)

  /** Clean up a file after it is no longer needed. The file with the
    * given `id` must not be used after this.
    */
  def release(id: Fid): Unit
}

object TempStrategy {
  object Bracket {
    final class TempStrategyOps[R, S <: TempStrategy[R]](val self: S) {
      /** Applies `f` to the file, then releases the handle, if any. */
      def bracket[F[_], A](optElt: F[(Option[self.Fid], File)], f: File => A)(implicit F: Functor[F]): F[A] =
        optElt map { case (fid, file) =>
          // Release runs even when f throws; a None handle means nothing to release.
          try f(file) finally fid foreach self.release
        }

      def bracketU[FOF, A](optElt: FOF, f: File => A)(implicit U: Unapply[Functor, FOF] { type A = (Option[self.Fid], File) }): U.M[A] =
        bracket(U(optElt), f)(U.TC)
    }

    /**
     * Typing by a.type keeps Fid tied to this very instance, so bracket accepts only handles this
     * strategy produced.
     */
    implicit def TempStrategyOps[R](a: TempStrategy[R]): TempStrategyOps[R, a.type] = new TempStrategyOps[R, a.type](a)
  }
}

abstract class TempFileStrategy extends TempStrategy[File] { self =>
  final def tapAcquiredFile(f: (Fid, File) => Unit) = new TempFileStrategy {
    type Fid = self.Fid
    // f sees the handle and file after acquisition and before they are returned.
    override def acquire(bn: String) = self.acquire(bn) <| (f.tupled)
    override def release(id: Fid) = self release id
  }
}

object TempFileStrategy {
  /**
   * Greedy (.*) splits at the last dot, across newlines too: "a.b.txt" gives ("a.b", ".txt"),
   * ".rc" gives ("", ".rc").
   */
  private[this] val names = """(?s)(.*)(\..*)""".r

  private[platformexecuting] def splitBasename(f: String): (String, String) = {
    names findFirstMatchIn f match {
      case Some(m) =>
        (m group 1, m group 2)
      // With no dot, the whole name is the prefix and ".tmp" the suffix.
      case None =>
        (f, ".tmp")
    }
  }

  // File.createTempFile needs a prefix of at least three characters.
  def jioCreateTempFile(basename: String): File = {
    val (p, s) = splitBasename(basename)
    // Prefixes under three characters become "zzz": "ab.txt" gives prefix "zzz", suffix ".txt".
    File.createTempFile({ Some(p) filter (_.length >= 3) } getOrElse "zzz", s)
  }

  object javaIo extends TempFileStrategy {

    type Fid = Unit // there's no way to undo deleteOnExit, so no handle is kept

    def acquire(basename: String) =
      jioCreateTempFile(basename) <| (_.deleteOnExit) |> (((), _))

    def release(id: Fid) = ()

  }

  object javaIoDeleteNow extends TempFileStrategy {

    type Fid = File

    def acquire(basename: String) =
      jioCreateTempFile(basename) |> (fil => (fil, fil))

    /**
     * The result of delete is ignored, so a failed delete goes unreported.
     */
    def release(id: Fid) = { id.delete; () }

  }

}

abstract class TempDirStrategy extends TempStrategy[File]

object TempDirStrategy {
  private[platformexecuting] def jioCreateTempDir(basename: String, tries: Int = 20): String \/ File = {
    @annotation.tailrec def rec(tries: Int): Option[File] = {
      if (tries <= 0) None
      else {
        val tf = TempFileStrategy.jioCreateTempFile(basename)
        // The file only reserves a unique name; mkdir fails if another process takes it meanwhile,
        // which costs one try.
        tf.delete()
        if (tf.mkdir()) Some(tf) else rec(tries - 1)
      }
    }
    // After tries failures the result is a left with the message, never an exception.
    rec(tries) \/> ("Couldn't acquire a unique temporary directory in %d tries" format tries)
  }

  object javaIoNeverDelete extends TempDirStrategy {

    type Fid = Unit

    def acquire(basename: String): (Fid, File) =
      ((), jioCreateTempDir(basename) fold (e => throw new IOException(e), identity[File]))

    def release(id: Fid) = ()

  }
}
