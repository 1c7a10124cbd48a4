package oblatec.core.cli

import scala.language.implicitConversions

import org.rogach.scallop._
import org.rogach.scallop.exceptions._

/** Signals that help was requested
  */
case class HelpRequest(builder: Scallop) extends RuntimeException

/** Signals that the command should be aborted with the given message
  */
case class AbortRequest(msg: String) extends RuntimeException

/** Signals that command line arguments could not be parsed
  */
case class ParseError(builder: Scallop, message: String) extends RuntimeException

/** Signals that help for a sub-command was requested
  */
case class SubHelpRequest(builder: Scallop) extends RuntimeException

/** Signals that version was requested
  */
case class VersionRequest(builder: Scallop) extends RuntimeException

/** A subclass of ScallopConf base class, with methods for throwing exceptions instead of calling sys.exit
  */
class OptionParser (args: Seq[String]) extends ScallopConf (args) {
  // turn scallop results (help, version, parse errors) into exceptions
  override def onError(e: Throwable): Unit = e match {
    case r: ScallopResult if !throwError.value => r match {
      // An empty name means help for the top-level command.
      case Help("") => throw HelpRequest(builder)
      case Help(subname) => throw SubHelpRequest(builder.findSubbuilder(subname).get)
      case Version => throw VersionRequest(builder)
      case ScallopException(message) => throw ParseError(builder, message)
    }
    // When throwError is set, Scallop results land here too and are rethrown unchanged.
    case other => throw other
  }

  // gives the class body a statement so that delayed initialization runs
  private val __dummy = 0
}

object OptionParser {
  type Opt[A] = ScallopOption[A]
  type Subcommand = org.rogach.scallop.Subcommand

  implicit def strToArgs(cmdline: String): Seq[String] = {
    // The first token is dropped as the program name and blank tokens from repeated spaces are
    // removed, so "oblatec run  x" gives List("run", "x").
    cmdline.split(" ").map(_.trim()).filter(_ != "").toList.drop(1)
  }
}
