/*
 * Builds a fixed scalaz tree of Command labels and exercises tree operations on it. run prints the
 * focused subtree with its siblings, draws a recursively sorted copy, and prints the root's
 * children before and after sorting. changeToP and sortChildren are pure rewrites that return new
 * trees.
 */
package oblatec.core.cli

import scalaz._
import Scalaz._

object ExampleTree {
    def freeTree: scalaz.Tree[Command] =
      Command("top").node(
        Command("O").node(
          Command("L").node(Command("N").leaf, Command("T").leaf),
          Command("Y").node(Command("S").leaf, Command("A").leaf)),
        Command("L").node(
          Command("W").node(Command("Z").leaf, Command("R").leaf),
          Command("A").node(Command("Y").leaf, Command("B").leaf, Command("Z").leaf, Command("Y").leaf, Command("E").leaf)))

    // this is a pattern matching, deconstructing value inside Tree
  def changeToP(tree: scalaz.Tree[Command]): scalaz.Tree[Command] = tree match {
      // Matches only a root with exactly two children whose second child has exactly two children,
      // the first of which has exactly two. That grandchild is relabelled P and keeps its
      // children; any other shape throws MatchError. On freeTree, W under the second L becomes
      // P(Z, R).
      case Tree.Node(x, Stream(l,
        Tree.Node(y, Stream(Tree.Node(_, (Stream(m, n))), r)))) => x.node(l, y.node(Command("P").node(m, n), r))
  }

  def sortChildren(tree: scalaz.Tree[Command]): scalaz.Tree[Command] =
    // Sorts children by name at every level; sortBy is stable, so the two Y leaves under A keep
    // their order.
    tree.loc.modifyTree(t => t.rootLabel.node(t.subForest.map(sortChildren).sortBy(_.rootLabel.name):_*)).tree

  def run: Unit = {
    // drawTree needs an implicit Show[Command], so nodes print as "C: name".
    implicit object C extends CommandShow

    val t = freeTree

    // getChild is 1-based, so this focuses the second child L. toForest yields the focus with its
    // siblings, O and L.
    val f = t.loc.getChild(2).get.toForest
    
    f.foreach(t => println(s"-> FOREST TREE: ${t.rootLabel.name}"))

    val sortedTree = sortChildren(t)
    
    println("Sorted tree 1: ")
    println(sortedTree.drawTree)

    println(">>>>>>>>>>>>>>>>>>>>")
    t.subForest.foreach(t => println(t.rootLabel.name))
    println("<< SORTED: <<<<<<<<<")
    val forestsort = t.subForest.sortBy(_.rootLabel.name)
    forestsort.foreach(t => println(t.rootLabel.name))
    println("<<<<<<<<<<<<<<<<<<<<")

    val trloc = t.loc
    val inf: Command = trloc.getLabel

    println("ROOT node: " + inf)
  }
}
