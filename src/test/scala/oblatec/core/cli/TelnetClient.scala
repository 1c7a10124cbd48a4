package oblatec.core.cli

import java.net.{ServerSocket, Socket}

import akka.actor.{ActorRef, ActorSystem}
import akka.pattern.ask
import akka.testkit.TestProbe
import scala.concurrent.Await
import scala.concurrent.duration._

/** A character-mode telnet client: each key goes out as its own chunk, bytes come back as Latin-1 text. */
class TelnetClient(port: Int) {
  val socket = new Socket("127.0.0.1", port)
  socket.setTcpNoDelay(true)
  socket.setSoTimeout(10000)
  private val seen = new StringBuilder

  def keys(keys: String*): Unit = keys.foreach { k =>
    socket.getOutputStream.write(k.getBytes("ISO-8859-1"))
    socket.getOutputStream.flush()
    Thread.sleep(40)
  }

  /** Types the line key by key, then Enter as CR LF. */
  def enter(line: String): Unit = keys(line.map(_.toString) :+ "\r\n": _*)

  /** Reads until text arrives; answers all read up to it and drops that from the buffer. */
  def expect(text: String): String = {
    while (seen.indexOf(text) < 0) {
      val buffer = new Array[Byte](4096)
      val n = socket.getInputStream.read(buffer)
      if (n < 0) throw new java.io.EOFException("closed before '" + text + "' in: " + seen)
      seen.append(new String(buffer, 0, n, "ISO-8859-1"))
    }
    val end = seen.indexOf(text) + text.length
    val read = seen.substring(0, end)
    seen.delete(0, end)
    read
  }

  /** True once the server has closed the connection. */
  def closedByServer: Boolean = Iterator.continually(socket.getInputStream.read()).dropWhile(_ >= 0).next() < 0
}

object TelnetClient {
  def commandTree(shellman: ActorRef): Registry.CTree =
    Await.result((shellman ? ShellManager.GetCommandTree)(3.seconds), 3.seconds).asInstanceOf[Registry.CTree]

  def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  /**
   * Starts the shell as SampleServerApp does, on a free loopback port, and waits until the CLI actors'
   * registrations, flushed on the first Alive, have reached the registry.
   */
  def startServer(system: ActorSystem, commands: String*): SampleServer = {
    val port = freePort()
    val alive = TestProbe()(system)
    system.eventStream.subscribe(alive.ref, classOf[ShellManager.Alive])
    val shellman = system.actorOf(ShellManager.props("Welcome to the test server"))
    system.actorOf(TelnetServer.props(shellman, port, "127.0.0.1"))
    system.actorOf(MyCliActor.props)
    val logController = system.actorOf(actors.LogController.props)
    alive.expectMsgType[ShellManager.Alive](5.seconds)
    alive.awaitAssert({
      val tree = commandTree(shellman)
      assert(commands.forall(c => tree.subForest.exists(_.rootLabel.name == c)))
    }, 5.seconds)
    SampleServer(port, shellman, logController)
  }

  case class SampleServer(port: Int, shellman: ActorRef, logController: ActorRef)
}
