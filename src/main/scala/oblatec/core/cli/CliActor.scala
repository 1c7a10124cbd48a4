/*
 * Lets an actor register shell command handlers under token paths and run them when a
 * Shell.Command arrives, replying to the sender with output or a fresh prompt. Registrations wait
 * in a queue until an Alive event, which initializeCli subscribes to, causes them to be published.
 * Handlers end early or ask for help by throwing; cliReceive turns those exceptions into Println
 * replies.
 */
package oblatec.core.cli

import akka.actor.{Actor, ActorLogging, ActorRef, ActorSystem}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.rogach.scallop.Scallop
import oblatec.core.cli.ShellManager.{Alive, RegisterCommandHandler}
import oblatec.core.cli.Terminal.Out.{Println, NewLinePrompt}
import scala.collection.mutable

case class CliActorCommandHandler(handler: (String => Unit))

trait CliActorLike extends ActorLogging {
  this: Actor =>

  val system: ActorSystem

  val self: ActorRef

  // queue for registrations while not fully initialized
  val registerQueue = mutable.Queue[ShellManager.RegisterCommandHandler]()

  /**
   * Keyed by token path; registering the same path again replaces the earlier handler.
   */
  var commandMap = Map[List[String], CliActorCommandHandler]()

  /**
   * needs to be called by the class inheriting all the CLI functionality
   */
  def initializeCli(): Boolean = {
    system.eventStream.subscribe(self, classOf[Alive])
  }

  val TimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

  def parseDate(date: String) : DateTime = {
    TimeFormatter.parseDateTime(date)
  }

  def dateToString(dt: DateTime): String = {
    TimeFormatter.print(dt)
  }

  private def printHelp(builder: Scallop) {
    builder.bann.foreach(b => sender ! Println(b, false))
    sender ! Println(builder.help, true)
  }

  def cliReceive: akka.actor.Actor.Receive = {
    case a: Alive =>
      // dequeueAll empties the queue, so handlers registered after this Alive wait for the next
      // one.
      registerQueue.dequeueAll(_ => true).foreach { cmd => system.eventStream.publish(cmd) }

    case Shell.Command(cmd, line, path) =>

      log.debug(s"CLI Actor received command: '$cmd' line: '$line' path: $path")

      // Lookup uses the token path, not the raw command text.
      commandMap.get(path) match {
        case Some(handler) => try {
          handler.handler(cmd)
          // The prompt is sent only when the handler returns normally; each exception branch
          // replies with a Println instead.
          sender ! NewLinePrompt
        } catch {
          case AbortRequest(msg) =>
            sender ! Println(msg, true)
          case HelpRequest(builder) =>
            printHelp(builder)
          case SubHelpRequest(builder) =>
            printHelp(builder)
          case VersionRequest(builder) =>
            sender ! Println(builder.vers.getOrElse(""), true)
          case ParseError(_, message) =>
            sender ! Println(s"Wrong command format ($message) - rerun with --help for details", true)
          // Any other failure is reported to the sender rather than left to crash the actor.
          case e: Throwable => {
            // Unexpected
            sender ! Println("Unexpected exception: " + e, true)
          }
        }
        // An unknown path is only logged, and the sender gets no reply.
        case None => log.error("Unexpected CLi command: " + line)
      }
  }

  def cli(command: String, desc: String = "")(handler: (String => Unit)) {
    registerQueue.enqueue(RegisterCommandHandler(command, self, desc))

    // register the handler for "get project" = List(get, project)
    val tokens = Registry.pathToTokens(command)
    commandMap += (tokens -> CliActorCommandHandler(handler))
  }

  def t_println(msg: String) {
    sender ! Println(msg)
  }

  def t_hline(len: Int = 80) {
    val s = new StringBuilder()
    // With len of zero or less the range is empty, so an empty line is sent.
    for (i <- 1 to len) {
      s.append("-")
    }
    sender ! Println(s.toString())
  }

  def abort(msg: String) = {
    throw AbortRequest(msg)
  }

  def help(o: OptionParser) = throw HelpRequest(o.builder)
}

class CliActor extends Actor with CliActorLike {

  override val system = context.system

  def receive = cliReceive

  // Runs during construction, so the subscription exists before the first message is handled.
  initializeCli()
}
