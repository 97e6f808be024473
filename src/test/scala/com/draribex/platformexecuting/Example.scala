package com.draribex.platformexecuting

import scala.sys.process._

/** A user's program: runs the executable `<exe>`, local or captured by a jar on the classpath
  * under `<resourceRoot>/<os>/<arch>/<exe>`, with the remaining arguments.
  */
object Example {
  def main(args: Array[String]): Unit = args match {
    case Array(exe, resourceRoot, envVar, rest @ _*) =>
      Invoke.withInvokableExe(exe, resourceRoot, Some(envVar))(f => (f.getPath +: rest).!)(
        TempFileStrategy.javaIoDeleteNow
      ) fold ({ msg => Console.err.println(msg); sys.exit(1) }, sys.exit(_: Int))
    case _ =>
      Console.err.println("usage: Example <exe> <resourceRoot> <ENV_VAR> [args...]")
      sys.exit(2)
  }
}
