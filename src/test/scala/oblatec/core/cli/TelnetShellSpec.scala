/*
 * Drives the sample server over real telnet connections: negotiation and welcome, help, command
 * dispatch, the log command's subcommands, line editing, history, the F1 tree dump, a console
 * shell, and the removal of a stopped CLI actor's commands. One lazily started server is shared by
 * every test, and each test opens its own session. session waits for the first prompt, and run
 * types a line and returns everything up to the next prompt. The last test stops the log
 * controller, so it has to stay last, because the earlier tests depend on the log command.
 */
package oblatec.core.cli

import akka.actor.{ActorSystem, Props}
import akka.event.Logging
import oblatec.core.test.{ActorSystemSpec, StopSystemAfterAll}
import scala.concurrent.duration._

class TelnetShellSpec extends ActorSystemSpec(ActorSystem("telnet-shell")) with StopSystemAfterAll {

  /**
   * Lazy, so the server starts on first use; startServer returns only once edge, system and log
   * appear in the command tree.
   */
  lazy val server = TelnetClient.startServer(system, "edge", "system", "log")
  /**
   * The byte sequences a terminal sends for arrow up, down and left, F1, Home, End and Del, plus
   * the DEL byte used for backspace; each is sent as one key.
   */
  val (up, down, left, f1, home, end, del, backspace) =
    ("\u001b[A", "\u001b[B", "\u001b[D", "\u001b[[A", "\u001b[1~", "\u001b[4~", "\u001b[3~", "\u007f")

  /**
   * Reading up to the first prompt consumes the negotiation and the welcome, so later expects see
   * only command output.
   */
  def session(): TelnetClient = { val client = new TelnetClient(server.port); client.expect("pathman>"); client }

  def run(client: TelnetClient, line: String): String = { client.enter(line); client.expect("pathman>") }

  describe("A telnet session on the sample server") {
    it("negotiates, welcomes, runs commands and exits") {
      val client = new TelnetClient(server.port)
      val negotiation = Seq(0xff, 0xfc, 0x22, 0xff, 0xfb, 0x01, 0xff, 0xfb, 0x03).map(_.toChar).mkString
      // The exact bytes sent before the welcome are compared as Latin-1 characters, because the
      // client decodes the stream that way.
      client.expect("pathman>") shouldBe negotiation + "Welcome to the test server\r\npathman>"

      val help = run(client, "help")
      help should include("Help information:")
      "edge exit help system".split(" ").map(c => help.indexOf("\r\n" + c + " ")) shouldBe sorted

      run(client, "edge 1 2") should include("You entered edge! :edge 1 2")
      run(client, "foo") should include("Unknown command 'foo'")

      client.enter("exit")
      // exit must make the server close the socket, which closedByServer detects as end of stream.
      client.closedByServer shouldBe true
    }

    it("reads and sets the log level with the log command") {
      val client = session()
      run(client, "log info") should include("Current log level: INFO")
      run(client, "log set debug") should include("Log level set to DEBUG")
      run(client, "log info") should include("Current log level: DEBUG")
      run(client, "log set foo") should include("Levels are ERROR, WARNING, INFO and DEBUG")
      run(client, "log") should include("Usage: log [info|set] <options>")
      run(client, "log --help") should include("Subcommand: set")
      val setHelp = run(client, "log set --help")
      setHelp should include("Usage: log set [error|warning|info|debug]")
      setHelp should not include ("Usage: log [info|set]")
      run(client, "log --bogus") should include("Wrong command format (Unknown option 'bogus') - rerun with --help for details")
      // Setting info again restores the level for later tests, and the next line shows the command
      // changed the actor system's own level.
      run(client, "log set info")
      system.eventStream.logLevel shouldBe Logging.InfoLevel
    }

    it("edits the line with the cursor keys, backspace and Del") {
      val client = session()
      client.keys("e", "d", "e", left, "g")
      // Typing "ede", moving left and inserting "g" redraws the tail: erase to end of line, write
      // "ge", then move the cursor back one column.
      client.expect("\u001b[Kge\u001b[1D")
      client.keys(end, " ", "1")
      client.enter("")
      // End moves past "edge", " 1" is appended, and an empty Enter submits "edge 1".
      client.expect("pathman>") should include("You entered edge! :edge 1")

      client.keys("x", "e", "d", "g", "e", "z", backspace, home, del, end)
      // "xedgez" loses z to backspace, Home and Del remove the leading x, End returns to the end,
      // and " 3" completes "edge 3".
      run(client, " 3") should include("You entered edge! :edge 3")
    }

    it("recalls commands from the history, wrapping around") {
      val client = session()
      run(client, "edge 1")
      run(client, "edge 2")
      // With edge 1 and edge 2 in history, up shows edge 2, then edge 1, then wraps to edge 2, and
      // down goes back to edge 1. Each recall redraws the line after the prompt with an
      // erase-to-end sequence.
      client.keys(up)
      client.expect("pathman>\u001b[Kedge 2")
      client.keys(up)
      client.expect("pathman>\u001b[Kedge 1")
      client.keys(up)
      client.expect("pathman>\u001b[Kedge 2")
      client.keys(down)
      client.expect("pathman>\u001b[Kedge 1")
      run(client, "") should include("You entered edge! :edge 1")
    }

    it("dumps the command tree on F1") {
      val client = session()
      client.keys(f1)
      client.expect("Command tree dump:")
      // The dump ends with the reset line, so reading up to it captures the whole tree, including
      // the log node.
      client.expect("`- reset - ''") should (include("+- log - 'Control global log settings'") and include("boards"))
    }

    it("dispatches commands typed into a console shell") {
      // The console shell is built from a snapshot of the current command tree and fed one
      // character per Input message.
      val console = system.actorOf(Props(new ConsoleShell(TelnetClient.commandTree(server.shellman))))
      "log set debug".foreach(c => console ! Terminal.In.Input(c.toString))
      console ! Terminal.In.NewLine
      // Dispatch is asynchronous, so the test polls until the level changes and then sets it back
      // to Info.
      awaitCond(system.eventStream.logLevel == Logging.DebugLevel, 5.seconds)
      system.eventStream.setLogLevel(Logging.InfoLevel)
    }

    it("drops the commands of a stopped CLI actor from new sessions") {
      system.stop(server.logController)
      // The registry drops the log command only after the stop is noticed, so the test waits for
      // that before it opens a new session.
      awaitAssert(TelnetClient.commandTree(server.shellman).subForest.map(_.rootLabel.name) should not contain "log", 5.seconds)
      val client = session()
      val help = run(client, "help")
      help should include("edge")
      help should not include ("log")
      client.keys(f1)
      client.expect("`- reset - ''") should not include ("log")
    }
  }
}
