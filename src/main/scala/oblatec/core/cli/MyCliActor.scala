/*
 * Actor that registers command paths through cli and answers "edge" by sending a Println back to
 * the sender.
 */
package oblatec.core.cli

import akka.actor._

object MyCliActor {
    def props = Props(new MyCliActor())
}

class MyCliActor extends CliActor with ActorLogging
{
    import Terminal.Out._

    cli("edge") { a => sender ! Println("You entered edge! :" + a) }
    cli("system/info") { a => }
    cli("system/reset"){ a => }
    cli("system/hw/boards/3/serial") { a => }

    val func:Function0[Unit] = { () => test() }

    def test(): Unit = { }
    
    def handleEdge(a: String): Unit = { }

    /**
     * Messages the inherited receive does not handle are swallowed rather than reported as
     * unhandled.
     */
    override def receive = super.receive orElse {
        case _ =>
    }
}
