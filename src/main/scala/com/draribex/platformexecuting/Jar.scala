package com.draribex.platformexecuting

import java.io.{ File, FileOutputStream, IOException, BufferedOutputStream }
import java.net.{ URI, URLDecoder }
import java.util.zip.{ ZipInputStream, ZipFile, ZipEntry }

import scala.annotation.tailrec

import scalaz.{ NonEmptyList, @@, Tag, -\/, \/-, \/ }
import scalaz.syntax.std.option._
import scalaz.syntax.std.list._

import Util.{ OpenAs, copyIO, bracket }
import TempStrategy.Bracket.TempStrategyOps
import ZipEntName.{ zipEntBaseName, relativizeZipEnt, zipEntToNative, zipEntSplit }

/** A file inside a zip archive (e.g. a .jar).  `extract` locates the
  * outermost archive and `out` lists the zip entries leading from it
  * to the file, through any nested archives.
  */
final case class JarURI(
  extract: URI, out: NonEmptyList[String @@ ZipEntName]) {

  @tailrec
  private[this] def findZipEntry[A](i: ZipInputStream, f: ZipEntry => Option[A]): Option[A] =
    Option(i.getNextEntry) match {
      case None => None
      case Some(ze) => f(ze) match {
        case None => findZipEntry(i, f)
        case some => some
      }
    }

  /** Apply the function to the stream of the innermost file.  The file
    * name of the innermost file is available from `baseName`.
    */
  def withOpenFile[A](f: java.io.InputStream => A): IOException \/ A = {
    // Descend through the nested archives along `pt`, applying `f` to the innermost stream.
    def rec(is: java.io.InputStream, pt: List[String]): IOException \/ A = pt match {
      case Nil => \/-(f(is))
      case e :: es => (OpenAs(new ZipInputStream(is)) openAs { zi =>
        findZipEntry(zi, { ze: ZipEntry =>
          // When `findZipEntry` matches, `zi` is left positioned at that entry's data, so `rec`
          // reads just that entry's bytes.
          if(ZipEntName.from(ze) == e) Some(())
          else None
        }) map { _ => rec(zi, es) }
      }) getOrElse -\/(new IOException("No entry " + e))
    }
    try {
      // Local archives open via `ZipFile`, which finds the first entry directly instead of
      // scanning the stream.
      if(Option(extract.getScheme).exists(_ equalsIgnoreCase "file")) bracket(new ZipFile(new File(extract)))({ z =>
        Option(z.getEntry(out.head)).cata({ e =>
          OpenAs(z.getInputStream(e)) openAs { is => rec(is, out.tail) }
        }, -\/(new IOException("No entry " + out.head)))
      })({ z => z.close() })
      else OpenAs(extract.toURL.openStream) openAs { is => rec(is, out.list) }
    }
    catch {
      // Only IOExceptions become left values, and any other exception propagates.
      case e: IOException => -\/(e)
    }
  }

  @tailrec
  private[this] def foldZipEntries[A](i: ZipInputStream, a: A)(f: (A, ZipEntry) => A): A =
    Option(i.getNextEntry) match {
      case None => a
      case Some(ze) => foldZipEntries(i, f(a, ze))(f)
    }

  /** Like `withOpenFile`, but suitable for directories. */
  def foldOpenDirectory[A](a: A)(f: (A, ZipEntry, java.io.InputStream) => A): IOException \/ A = {
    // Descend to the directory named by the last element of `pt`, folding `f` over the entries beneath it.
    def rec(is: java.io.InputStream, pt: NonEmptyList[String]): IOException \/ A = {
      val e = pt.head
      pt.tail.toNel match {
        case None => {
          // The trailing "/" stops directory "lib" from also matching a sibling such as "lib2/x".
          // An empty name selects the whole archive.
          val esl = e + (if(e.isEmpty || e.endsWith("/")) "" else "/")
          \/-(OpenAs(new ZipInputStream(is)) openAs { zi =>
            foldZipEntries(zi, a) { (a, ze) =>
              if(ZipEntName.from(ze) startsWith esl)
                // `zi` is positioned at `ze`, so `f` can read only this entry's contents.
                f(a, ze, zi)
              else a
            }
          })
        }
        case Some(es) => OpenAs(new ZipInputStream(is)) openAs { zi =>
          findZipEntry(zi, { ze: ZipEntry =>
            if(ZipEntName.from(ze) == e) Some(())
            else None
          }) map { _ => rec(zi, es) }
        } getOrElse -\/(new IOException("No entry " + e))
      }
    }
    try {
      OpenAs(extract.toURL.openStream) openAs { is => rec(is, out) }
    }
    catch {
      case e: IOException => -\/(e)
    }
  }

  /** Extract the directory denoted by this JarURI to `d`. */
  def extractDirectoryTo(d: File): IOException \/ Set[File] =
    foldOpenDirectory(Set.empty[File]){ (fcs, ze, is) =>
      val (sd, bn) = zipEntSplit(relativizeZipEnt(last, ZipEntName.from(ze)))
      val dn = new File(d, zipEntToNative(sd))
      // Canonical paths reject entry names that resolve outside `d`, for example through "..". The
      // resulting IOException becomes a left value in `foldOpenDirectory`.
      if(!isWithin(d, dn))
        throw new IOException("Entry outside of target directory: " + ze.getName)
      dn mkdirs ()
      // An empty base name means a directory entry, so only the directory is created.
      val file = if(bn.isEmpty) dn else {
        val fil = new File(dn, bn)
        if(!isWithin(d, fil))
          throw new IOException("Entry outside of target directory: " + ze.getName)
        OpenAs(new FileOutputStream(fil)) openAs { fo =>
          val bo = new BufferedOutputStream(fo)
          copyIO(is, bo)
          // Flush so the buffered bytes reach `fo` before `openAs` returns.
          bo.flush
        }
        fil
      }
      fcs + file
    }

  /** The filename of the [[withOpenFile]] method / directory name of
    * `extractDirectory`. */
  def baseName: String @@ ZipEntName = zipEntBaseName(last)

  private def last = out.tail.lastOption getOrElse out.head

  private[this] def isWithin(base: File, f: File): Boolean =
    // `Path.startsWith` compares whole name elements, so "/tmp/ab" is not within "/tmp/a".
    f.getCanonicalFile.toPath startsWith base.getCanonicalFile.toPath
}

object Jar {
  /**
   * Greedy `.*` splits at the last "!/", so "jar:jar:file:/a.jar!/b.jar!/c" first yields group 1
   * "jar:file:/a.jar!/b.jar" and group 2 "c". The next pass yields "file:/a.jar" and "b.jar".
   */
  private[this] val jaru = """(?s)^(.*?:.*)!/(.*)$""".r

  @tailrec
  private[this] def whileDoP[A](a: A)(f: A => Option[A]): A = f(a) match {
    case None => a
    case Some(b) => whileDoP(b)(f)
  }

  /** Return information allowing access to the file pointed to by an URI. */
  def jarURI(u: URI): Option[JarURI] = for {
    (iu, o) <- Some(whileDoP((u, List[String]())){ case (u, o) => for {
        scm <- Option(u.getScheme) if "jar" equalsIgnoreCase scm
        m <- jaru findFirstMatchIn u.getRawSchemeSpecificPart
        // The entry path is decoded to match the zip entry names; a "+" in a URI is a plain plus.
      } yield (new URI(m group 1), URLDecoder.decode((m group 2).replace("+", "%2B"), "UTF-8") :: o) })
    // A URI still of scheme jar here lacked a "!/" and is rejected.
    uscm <- Option(iu.getScheme) if !("jar" equalsIgnoreCase uscm)
    // A URI that was never a jar URI leaves `o` empty and gives None.
    nel <- o.toNel
  } yield JarURI(iu, Tag subst nel)

  private[this] def extractTempR[A](u: URI)(f: JarURI => String \/ (Option[A], File)): String \/ (Option[A], File) = for {
    s <- Option(u.getScheme) \/> ("Malformed URI: " + u.toString)
    sf <- if(s equalsIgnoreCase "file") \/-((None, new File(u)))
          else jarURI(u).filter(ju => Option(ju.extract.getScheme).exists(_ equalsIgnoreCase "file")) \/>
          (s + " can't be extracted; must be jar or file") flatMap f
  } yield sf

  /** Extract the file denoted by this URI as a temporary file acquired
    * from `str`, returning the temporary file and the `Fid` used to
    * release it.
    */
  def extractTemp(u: URI)(implicit str: TempFileStrategy): String \/ (Option[str.Fid], File) =
    extractTempR[str.Fid](u){ ju => ju.withOpenFile { i =>
      // The temp file is acquired only after the entry has been found.
      val (st, tmp) = str.acquire(ju.baseName)
      OpenAs(new FileOutputStream(tmp)) openAs { fo => copyIO(i, fo) }
      (Some(st), tmp)
    } leftMap { _.getMessage } }

  /** Like `extractTemp` with a bracket; the file will be cleaned up as
    * soon as the function returns.
    */
  def extract[A](u: URI)(f: File => A)(implicit str: TempFileStrategy): String \/ A =
    str.bracketU(extractTemp(u), f)

  /** Extract the directory denoted by this URI as a temporary directory
    * acquired from `str`, returning the temporary directory and the
    * `Fid` used to release it.
    */
  def extractTempDir(u: URI)(implicit str: TempDirStrategy): String \/ (Option[str.Fid], File) =
    extractTempR[str.Fid](u){ ju =>
      val (st, tmp) = str.acquire(ju.baseName)
      ju.extractDirectoryTo(tmp).leftMap(_.getMessage) map { _ => (Some(st), tmp) }
    }

  /** Like `extractTempDir` with a bracket; the file will be cleaned up as
    * soon as the function returns.
    */
  def extractDirectory[A](u: URI)(f: File => A)(implicit str: TempDirStrategy): String \/ A =
    str.bracketU(extractTempDir(u), f)
}
