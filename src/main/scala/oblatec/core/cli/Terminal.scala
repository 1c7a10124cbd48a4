/*
 * Message protocol for a terminal actor, with an Out group and an In group, plus SetPrompt. The
 * abstract actor keeps the prompt text (initially ">") and a shell reference taken from its
 * parent, and its base receive handles only SetPrompt.
 */
package oblatec.core.cli

import akka.actor.{Actor, ActorRef, ActorLogging}

object Terminal {

  case class SetPrompt(prompt: String)

  object Out {

    case class  Print(msg: String)
    case class  Println(msg: String, promptAtNewline: Boolean = false)
    case object NewLinePrompt
    case object NewLine
    case object CursorUp
    case object CursorDown
    /**
     * Both cursor counts default to 1, so CursorLeft() means a count of one.
     */
    case class  CursorLeft(num: Int = 1)
    case class  CursorRight(num: Int = 1)
    case object BackSpace
    case object ClearLine
  }

  object In {

    case class  Input(msg: String)
    case object CursorUp
    case object CursorDown
    case object CursorLeft
    case object CursorRight
    case object NewLine
    case object BackSpace
    case object Del
    case object Ins
    case object Home
    case object End
    case object F1
    case object F2
    case object F3
    case object F4
    case object F5
    case object F6
    case object F7
    case object F8
    case object F9
    case object F10
    case object F11
    case object F12
  }
}

abstract class Terminal extends Actor with ActorLogging {

  var prompt: String = ">"
  /**
   * Captured from context.parent at construction; it is a var, so it can be reassigned later.
   */
  var shell: ActorRef = context.parent

  import Terminal._

  /**
   * Any other message is unhandled here unless a subclass overrides or extends receive.
   */
  def receive = {
    case SetPrompt(msg) =>
      log.debug(s"Set prompt to: $msg")
      prompt = msg
  }
}
