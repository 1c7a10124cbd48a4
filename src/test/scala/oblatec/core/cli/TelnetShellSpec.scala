package oblatec.core.cli

import akka.actor.ActorSystem
import oblatec.core.test.{ActorSystemSpec, StopSystemAfterAll}

class TelnetShellSpec extends ActorSystemSpec(ActorSystem("telnet-shell")) with StopSystemAfterAll {

  lazy val port = TelnetClient.startServer(system, "edge", "system")

  describe("A telnet session on the sample server") {
    it("negotiates, welcomes, runs commands and exits") {
      val client = new TelnetClient(port)
      val negotiation = Seq(0xff, 0xfc, 0x22, 0xff, 0xfb, 0x01, 0xff, 0xfb, 0x03).map(_.toChar).mkString
      client.expect("pathman>") shouldBe negotiation + "Welcome to the test server\r\npathman>"

      client.enter("help")
      val help = client.expect("pathman>")
      help should include("Help information:")
      "edge exit help system".split(" ").map(c => help.indexOf("\r\n" + c + " ")) shouldBe sorted

      client.enter("edge 1 2")
      client.expect("pathman>") should include("You entered edge! :edge 1 2")

      client.enter("foo")
      client.expect("pathman>") should include("Unknown command 'foo'")

      client.enter("exit")
      client.closedByServer shouldBe true
    }
  }
}
