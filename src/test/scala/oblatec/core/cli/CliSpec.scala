/*
 * Tests the command registry's tree, lookup and removal, the argument splitter, and a CLI actor's
 * registration and error handling. The Registry block builds one registry that its three tests
 * share, so they rely on running in order: the removal test acts on the entries added at the top
 * of the block. The actor block likewise uses one actor, whose Alive handling is checked before
 * its command dispatch.
 */
package oblatec.core.cli

import akka.actor.{ActorSystem, Props}
import akka.testkit.TestProbe
import oblatec.core.cli.Registry.Entry
import oblatec.core.cli.Terminal.Out.Println
import oblatec.core.test.{ActorSystemSpec, StopSystemAfterAll}

/**
 * A CLI actor whose only command throws, so the test can see how the actor reports an exception
 * from a handler.
 */
class FailingCliActor extends CliActor {
  cli("boom") { _ => throw new IllegalStateException("boom") }
}

class CliSpec extends ActorSystemSpec(ActorSystem("cli")) with StopSystemAfterAll {

  describe("Registry") {
    // Two distinct refs serve only as handler identities; "alpha" and "alpha/beta" are registered
    // by different actors, so removing one actor must keep the other's node.
    val (a, b) = (TestProbe().ref, TestProbe().ref)
    val registry = Registry()
    registry.add("net/set/ip", a, "set ip")
    registry.add("net/show", b)
    registry.add("alpha", b)
    registry.add("alpha/beta", a)

    it("keeps every level sorted by name") {
      registry.tree.subForest.map(_.rootLabel.name).toList shouldBe List("alpha", "net")
      registry.tree.subForest(1).subForest.map(_.rootLabel.name).toList shouldBe List("set", "show")
    }

    it("finds the deepest matching entry with its remainder and matched tokens") {
      registry.find("net set ip 10.0.0.1") shouldBe Some((Entry("ip", Some(a), "set ip"), "ip 10.0.0.1", List("net", "set", "ip")))
      // Leading and trailing blanks are dropped from the remainder, but the double space inside it
      // is kept as typed.
      registry.find(" net  set ip  10.0.0.1 ").map(_._2) shouldBe Some("ip  10.0.0.1")
      // When the second token matches nothing, the "net" node is returned; the expectation gives
      // it handler a and help "set ip", taken from the net/set/ip registration, and the remainder
      // is the whole line.
      registry.find("net bogus") shouldBe Some((Entry("net", Some(a), "set ip"), "net bogus", List("net")))
      registry.find("foo net") shouldBe None
      registry.find("") shouldBe None
    }

    it("removes an actor's entries, keeping a path node that others still use") {
      registry.remove(a)
      // With a removed, the "net" node stays because b still uses "net/show", but its handler
      // becomes None while its help text remains.
      registry.find("net set ip") shouldBe Some((Entry("net", None, "set ip"), "net set ip", List("net")))
      registry.find("net show").map(_._1.handler) shouldBe Some(Some(b))
      registry.find("alpha beta") shouldBe Some((Entry("alpha", Some(b)), "alpha beta", List("alpha")))
      registry.remove(b)
      // Once the last actor is gone every branch is pruned and only the bare root entry is left.
      registry.tree.subForest shouldBe empty
      registry.tree.rootLabel shouldBe Entry("root")
    }
  }

  describe("OptionParser.strToArgs") {
    it("drops the program name and blank tokens") {
      OptionParser.strToArgs("oblatec run  x ") shouldBe List("run", "x")
    }
  }

  describe("A CLI actor") {
    val cli = system.actorOf(Props(new FailingCliActor))

    it("publishes its queued registrations on the first Alive only") {
      val registrations = TestProbe()
      system.eventStream.subscribe(registrations.ref, classOf[ShellManager.RegisterCommandHandler])
      cli ! ShellManager.Alive()
      cli ! ShellManager.Alive()
      // Only one registration arrives even though Alive was sent twice, so the queued
      // registrations are published on the first Alive only.
      registrations.expectMsg(ShellManager.RegisterCommandHandler("boom", cli, ""))
      registrations.expectNoMsg()
    }

    it("reports an unexpected exception and ignores an unknown path") {
      cli ! Shell.Command("boom", "boom", List("boom"))
      // The Println goes to the command's sender, here the test actor, and carries the exception's
      // toString.
      expectMsg(Println("Unexpected exception: java.lang.IllegalStateException: boom", true))
      cli ! Shell.Command("bang", "bang", List("bang"))
      // A path the actor never registered produces no reply at all.
      expectNoMsg()
    }
  }
}
