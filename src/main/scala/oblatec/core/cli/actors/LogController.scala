/*
 * Adds a "log" command that reports or changes the actor system's event-stream log level. "info"
 * prints the current level, "set" applies a named level and echoes it back, and anything else
 * prints usage help.
 */
package oblatec.core.cli.actors

import akka.actor.Props
import akka.event.Logging
import oblatec.core.cli.{CliActor, OptionParser}

class LogController extends CliActor {
  import Logging._
  import OptionParser._

  /**
   * Levels outside the four named ones fall back to their own toString.
   */
  def levelToString(level: LogLevel) = level match {
    case ErrorLevel ⇒ "ERROR"
    case WarningLevel ⇒ "WARNING"
    case InfoLevel ⇒ "INFO"
    case DebugLevel ⇒ "DEBUG"
    case _ ⇒ level.toString
  }

  cli("log", "Control global log settings") { cmd ⇒
    object Options extends OptionParser(cmd) {
      banner("Usage: log [info|set] <options>")

      val info = new Subcommand("info") {
        banner("Usage: log info")
      }

      val set = new Subcommand("set") {
        banner("Usage: log set [error|warning|info|debug]")

        val level = trailArg[String]()
      }
    }

    Options.subcommand match {
      case Some(Options.info) ⇒
        t_println(s"Current log level: ${levelToString(system.eventStream.logLevel)}")
      case Some(Options.set) ⇒
        // Uppercasing first means "debug" and "Debug" both give DebugLevel; an unknown name aborts
        // before setLogLevel runs.
        val level = Options.set.level().toUpperCase match {
          case "ERROR" ⇒ ErrorLevel
          case "WARNING" ⇒ WarningLevel
          case "INFO" ⇒ InfoLevel
          case "DEBUG" ⇒ DebugLevel
          case _ ⇒ abort("Levels are ERROR, WARNING, INFO and DEBUG")
        }

        system.eventStream.setLogLevel(level)

        t_println(s"Log level set to ${levelToString(level)}")
      // Reached when no subcommand was given.
      case _ ⇒ help(Options)
    }
  }
}

object LogController {
  def props = Props(new LogController)
}
