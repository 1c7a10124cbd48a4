/*
 * Checks ExampleTree's printed output and its two transformations, changeToP and sortChildren, on
 * its free tree.
 */
package oblatec.core.cli

import oblatec.core.test.PlainSpec

class ExampleTreeSpec extends PlainSpec {

  def names(tree: scalaz.Tree[Command]): List[String] = tree.subForest.map(_.rootLabel.name).toList

  describe("ExampleTree") {
    it("prints its forest, sorted tree and root") {
      val out = new java.io.ByteArrayOutputStream
      Console.withOut(out)(ExampleTree.run)
      out.toString should (include("Sorted tree 1:") and include("`- C: Z") and include("ROOT node: Command(top)"))
    }

    it("turns W into P over Z and R") {
      val changed = ExampleTree.changeToP(ExampleTree.freeTree)
      // W sits as the first child of the second top-level node, so the changed node is read back
      // from that position.
      val p = changed.subForest(1).subForest(0)
      p.rootLabel shouldBe Command("P")
      names(p) shouldBe List("Z", "R")
    }

    it("sorts every level by name") {
      val sorted = ExampleTree.sortChildren(ExampleTree.freeTree)
      names(sorted) shouldBe List("L", "O")
      names(sorted.subForest(0)) shouldBe List("A", "W")
      // Both Y children survive, so sorting keeps duplicate names instead of merging them.
      names(sorted.subForest(0).subForest(0)) shouldBe List("B", "E", "Y", "Y", "Z")
    }
  }
}
