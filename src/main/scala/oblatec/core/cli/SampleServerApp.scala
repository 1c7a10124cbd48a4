/*
 * Starts an actor system with a shell manager, a telnet server given that manager, the CLI actor
 * and a log controller. It then waits for console input and shuts the system down.
 */
package oblatec.core.cli

object SampleServerApp extends App {
    println("Starting sample server..")
    import akka.actor._
    import scala.tools.jline._

    val system = ActorSystem("sampleserversystem")

    val shellman = system.actorOf(ShellManager.props("Welcome to the test server"))
    val telnetserver = system.actorOf(TelnetServer.props(shellman, 2048, "0.0.0.0"))
    val cli = system.actorOf(MyCliActor.props)
    val logController = system.actorOf(actors.LogController.props)

    val reader = new console.ConsoleReader()
    // Blocks the main thread until ENTER is pressed.
    reader.readLine("Press ENTER to stop...")
    system.shutdown()
    system.awaitTermination()    
}
