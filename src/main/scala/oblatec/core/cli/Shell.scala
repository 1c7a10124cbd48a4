/*
 * Implements a line-editing shell as an Akka actor: keystroke messages edit a CommandLine buffer
 * and echo each cursor or text change to the term actor. A completed line is looked up in a
 * Registry and sent to the handler it finds as a Shell.Command, and submitted lines go into a
 * CommandHistory that the up and down keys browse. Output from other actors passes through the
 * shell to the term; since it may disturb the line being edited, it sets a redraw flag so the next
 * editing key reprints the prompt and buffer first.
 */
package oblatec.core.cli

import akka.actor._

sealed class CommandLine {
  /**
   * True only while the buffer holds text put there by set, a recalled history entry; every edit
   * resets it, and the shell uses it to avoid storing an unchanged recalled line again.
   */
  var isSet = false
  /**
   * Cursor index into buffer, kept within 0..size; inserts and deletes happen at this index.
   */
  var pos:Int = 0
  var buffer = new StringBuilder

  def takeRight(num:Int):String = {
    buffer.takeRight(num).result()
  }

  /**
   * Returns the text from idx to the end, or an empty string when idx is at or past the end; e.g.
   * buffer "abcd" with idx 1 gives takeRight(3) = "bcd".
   */
  def takeFrom(idx:Int):String = {
    if (idx < size) {
      takeRight(size - idx)
    } else ""
  }

  def home() = pos = 0
  def end() = pos = size

  /**
   * Deletes the character left of the cursor and moves the cursor onto its place; does nothing at
   * position 0.
   */
  def backspace() = {
    isSet = false
    if (pos > 0) {
      buffer.deleteCharAt(pos - 1)
      pos -= 1
    }
  }
  /**
   * Deletes the character under the cursor; the cursor stays put, so the following text shifts
   * onto it.
   */
  def deleteChar() = {
    isSet = false
    if (pos < size) {
      buffer.deleteCharAt(pos)
    }
  }
  def posAtEnd = pos == size
  def append(s:String):Unit = {
    isSet = false
    buffer.append(s)
    pos += s.size
  }
  def insert(s:String):Unit = {
    isSet = false
    buffer.insert(pos, s)
    pos += s.size
  }
  def posRight():Boolean = {
    if (pos < buffer.size) {
      pos += 1
      return true
    }
    false
  }
  def posLeft():Boolean = {
    if (pos > 0) {
      pos -= 1
      return true
    }
    false
  }
  /**
   * Replaces the whole line, puts the cursor at its end and marks the content as recalled.
   */
  def set(s:String):Unit = {
    buffer.clear()
    buffer.append(s)
    pos = buffer.size
    isSet = true
  }
  def result() = buffer.result()
  def clear() = {
    buffer.clear()
    pos = 0
  }
  def size = buffer.size
}

sealed class CommandHistory(val max:Int = 20) {

  var history:List[String] = Nil

  def append(command:String) = {
    // Taking max - 1 of the old list before prepending keeps the size at most max; with max 20 and
    // 20 entries stored, the oldest is dropped.
    history = command :: history.take(max - 1)
  }
  def size = history.size
  def isEmpty = history.isEmpty

  /** obtain command from history
    * expect offset to be positive, counted from 1
    * 1 means the most recently added entry
    */
  def get(offset:Int = 0):String = {
    // Offset 0, the shell's not-browsing state, and an empty history both yield an empty string;
    // with three entries, offset 4 maps to index 0, the newest again.
    if (isEmpty || offset < 1) ""
    else {
      // offsets beyond the history size wrap around,
      // so the history behaves as if it were circular
      history((offset-1) % size)
    }
  }
}

abstract class Shell(globalTree:Registry.CTree) extends Actor with CliActorLike {
  import context.dispatcher
  import scala.concurrent.duration._
  import Terminal.In._
  import Terminal.Out._

  val term:ActorRef
  val command = new CommandLine
  val history = new CommandHistory()
  /**
   * Number of steps back that up-arrow browsing has gone; 0 means the line is not a history entry.
   * It has no upper limit and relies on the wraparound in get.
   */
  var historyOffset = 0
  /**
   * Set when other output was forwarded to the terminal; the next editing key then reprints the
   * prompt and buffer before acting.
   */
  var redraw = false
  val registry = Registry(globalTree)
  val system = context.system

  initializeCli()
  
  import Registry._
  import Terminal._
  import Shell._

  def exit() = () // to be overridden

  /**
   * Reprints the prompt and buffer, then moves the cursor back from the end of the text to the
   * logical position; e.g. size 5 and pos 2 move left 3.
   */
  def redrawCommand(): Unit = {
    term ! NewLinePrompt
    term ! Print(command.result())
    val offset = command.size - command.pos
    if (offset > 0) {
      term ! Terminal.Out.CursorLeft(offset)
    }
  }

  /**
   * Registers a command handled by this actor itself: the registry entry points at self, and
   * commandMap maps the command's tokens to the handler function.
   */
  def cliLocal(command:String, desc:String="")(handler:String => Unit):Unit = {
    registry.add(command, self, desc)
    val tokens = pathToTokens(command)
    commandMap += tokens -> CliActorCommandHandler(handler)
  }

  def redrawCommandIfNeeded() = {
    if (redraw) {
      redrawCommand()
      redraw = false
    }
  }

  def receive: Receive = cliReceive orElse {

    ///////////////////////////////
    // pass the init message to the Terminal for further handling
    case m@Init(_) =>
      term ! m

    ///////////////////////////////
    // take care of cursor movement stuff
    case In.CursorUp if !history.isEmpty =>

      redrawCommandIfNeeded()
      historyOffset += 1
      command.set(history.get(historyOffset))
      term ! Terminal.Out.CursorUp
      term ! Terminal.Out.NewLinePrompt
      term ! Terminal.Out.ClearLine
      term ! Print(command.result())

    case In.CursorDown if !history.isEmpty && historyOffset > 0 =>

      redrawCommandIfNeeded()
      // Stepping down to offset 0 loads an empty string, giving a blank line.
      historyOffset -= 1
      command.set(history.get(historyOffset))
      term ! Terminal.Out.CursorUp
      term ! Terminal.Out.NewLinePrompt
      term ! Terminal.Out.ClearLine
      term ! Print(command.result())

    case In.CursorLeft =>
      redrawCommandIfNeeded()
      if (command.posLeft()) {
        term ! Terminal.Out.CursorLeft()
      }
    case In.CursorRight =>
      redrawCommandIfNeeded()
      if (command.posRight()) {
        term ! Terminal.Out.CursorRight()
      }

    ///////////////////////////////
    // write input into the command buffer and feedback it to
    // the user
    case In.Input(msg) =>
      redrawCommandIfNeeded()
      val lastPos = command.pos
      command.insert(msg)
      // At the end only the new text is echoed; in the middle the text from the old cursor onward
      // is reprinted and the cursor moved back. E.g. "abc", cursor 1, input "X": buffer "aXbc",
      // cursor 2, prints "Xbc", moves left 2.
      if (command.posAtEnd) {

        term ! Terminal.Out.Print(msg)

      } else {

        val remainder = command.takeFrom(lastPos)

        term ! Terminal.Out.ClearLine
        term ! Terminal.Out.Print(remainder)
        term ! Terminal.Out.CursorLeft(command.size - command.pos)

      }

    case In.BackSpace if command.pos > 0 =>
      redrawCommandIfNeeded()
      command.backspace()
      // After the deletion the cursor steps left one, the tail from the cursor is reprinted, and
      // the cursor moves back by the tail's length.
      val remainder = command.takeFrom(command.pos)
      term ! Terminal.Out.CursorLeft()
      term ! Terminal.Out.ClearLine
      term ! Terminal.Out.Print(remainder)
      val cursorMove = command.size - command.pos
      if (cursorMove > 0)
        term ! Terminal.Out.CursorLeft(cursorMove)

    case In.Del if command.pos < command.size =>
      redrawCommandIfNeeded()
      command.deleteChar()
      val remainder = command.takeFrom(command.pos)
      term ! Terminal.Out.ClearLine
      term ! Terminal.Out.Print(remainder)
      term ! Terminal.Out.CursorLeft(command.size - command.pos)

    case In.Home =>
      redrawCommandIfNeeded()
      val oldPos = command.pos
      command.home()
      if (oldPos - command.pos > 0)
        term ! Terminal.Out.CursorLeft(oldPos - command.pos)

    case In.End =>
      redrawCommandIfNeeded()
      val oldPos = command.pos
      command.end()
      if (command.pos - oldPos > 0)
        term ! Terminal.Out.CursorRight(command.pos - oldPos)


    ///////////////////////////////
    // new line entered actually means
    // that user wants something to be done
    case In.NewLine =>
      if (command.size > 0) {

        term ! Terminal.Out.NewLine
        val res = command.result()
        log.debug("Command: '" + res + "'")
        forwardCommand(res)
        // A recalled entry submitted unedited is not stored again.
        if (!command.isSet) {
          history.append(res)
        }
        historyOffset = 0
        command.clear()

      } else

        term ! Terminal.Out.NewLinePrompt

    case In.F1 =>
      object EntryShow extends CTreeShow
      val s = registry.tree.drawTree(EntryShow)
      term ! Terminal.Out.Print("Command tree dump:")
      term ! Terminal.Out.NewLine
      term ! Terminal.Out.Print(s)


    case m@Out.CursorUp =>
      forwardToTerm(m)
    case m@Out.CursorDown =>
      forwardToTerm(m)
    case m@Out.CursorLeft(_) =>
      forwardToTerm(m)
    case m@Out.CursorRight(_) =>
      forwardToTerm(m)
    case m@Out.NewLine =>
      forwardToTerm(m)
    case m@Out.NewLinePrompt =>
      // A prompt with an empty buffer needs no later redraw because no typed text can be lost;
      // forward keeps the original sender.
      if (command.size == 0)
        redraw = false
      term forward m

    case m@Out.BackSpace =>
      forwardToTerm(m)

    case m@SetPrompt(_) =>
      forwardToTerm(m)

    case m@Out.Print(_) =>
      forwardToTerm(m)
    case m@Out.Println(line, prompt) =>
      // Same rule as for NewLinePrompt: only a line followed by a prompt, with nothing being
      // edited, clears the redraw flag.
      if (prompt && command.size == 0) {
        redraw = false
        term forward m
      } else forwardToTerm(m)

  }

  /**
   * Any forwarded output is treated as disturbing the edit line, so a redraw is requested.
   */
  def forwardToTerm(m:Any):Unit = {
    redraw = true
    term forward m
  }

  /**
   * On a match, the found entry's handler actor gets a Command built from the second and third
   * result elements plus the raw line; a missing entry or handler produces an error line followed
   * by a prompt.
   */
  def forwardCommand(cmd:String) = {
    registry.find(cmd) match {
      case Some(res) =>
        res._1.handler match {
          case Some(handler) =>
            handler ! Command(res._2, cmd, res._3)

          case None =>
            term ! Println(s"No handler for command", true)
        }

      case _ =>
        term ! Println(s"Unknown command '$cmd'", true)

    }
  }

  //
  // local built in handlers
  //
  cliLocal("exit", "Exit/end session") {
    case (cmd) =>
      sender ! Println("Exiting session!")
      exit()
  }

  cliLocal("help", "Show help information") {
    case (cmd) =>
      sender ! Println("Help information:")
      val ch = registry.tree.subForest
      val labels = ch.map( _.rootLabel.name )
      // Folds the names down to the longest length; e.g. "exit" and "help" give 4, so each row is
      // the name padded to 8 columns, then two spaces and the description.
      val maxSize = (0 /: labels) {
        (a, b) => if (b.size > a) b.size else a
      }
      for (item <- ch) {
        val out = String.format("%-" + (maxSize + 4).toString + "s  %s", item.rootLabel.name, item.rootLabel.desc)
        sender ! Println(out)
      }
  }

}

object Shell {
  case class Init(shellman:ActorRef)
  case class AutoCompleteRequest(command:String)
  case class AutoCompleteResponse(command:String)

  /**
   * Sent by forwardCommand to the handler found for a line; commandline carries the raw text the
   * user typed.
   */
  case class Command(command:String, commandline:String, path:List[String])
  /** handlers send this back to shell when executed command wants something to be printed
    */
  case class PrintRequest(message:String)
}
