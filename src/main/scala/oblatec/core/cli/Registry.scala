package oblatec.core.cli

import akka.actor.ActorRef
import scalaz._, Scalaz._

object Registry {

    type CTree = Tree[Registry.Entry]

    /**
     * Empty and blank segments are dropped: " a//b " gives List("a", "b").
     */
    def pathToTokens(path: String): List[String] = {
        path.split("/").flatMap{ x =>
            x.trim match {
                case "" => None
                case n => Some(n)
            }
        }.toList
    }

     /**
     * Create an empty registry, with a single root node named "root" that has no handler.
     */
    def apply(): Registry = new Registry(Entry("root").leaf)

    /**
     * Create a new registry with a preset tree
     *
     * @param tree a preconstructed tree
     * @return a new registry with tree prepopulated
     */
    def apply(tree: CTree): Registry = new Registry(tree)

    /**
     * An entry that exists at a particular name in our tree.
     *
     * @param name The name of this node. The default root node is "root".
     * @param handler An optional handler. If the value is None, this is just
     *                a node in a path and not itself a command.
     * @param desc A human-readable short description of this command
     */
    case class Entry(name: String, handler: Option[ActorRef] = None, desc: String = "")
}

class CTreeShow extends Show[Registry.Entry] {
    override def show(f: Registry.Entry): Cord = s"${f.name} - '${f.desc}'"
}

/**
 * A command line registry. This is a tree of tokens that allows us to
 * quickly find handlers based on user input. Each node in the tree contains
 * an optional ActorRef, and the path to it signifies the command that the
 * actor refers to.
 *
 * @param initial_tree The tree to start from.
 */
class Registry(initial_tree: Registry.CTree){

    private var _tree = initial_tree

    /**
     * Our tree
     */
    def tree = _tree

    /**
     * Sort the given tree, by the names in the nodes
     *
     * @param tree to sort
     * @return new sorted tree
     */
    final def sort(tree: Registry.CTree): Registry.CTree = {
        tree match {
            case Tree.Node(cmd, children) => {
                cmd.node(children.map(sort).sortBy(_.rootLabel.name):_*)
            }
        }
    }

    /**
     * Find the given command. This returns:
     *    (entry, remainder, tokens) where entry contains the handler, remainder is the input
     *                               from the last matched token onward, and tokens are the
     *                               matched tokens
     *
     * @param command a command to search for
     *
     * @return option containing a command entry, remainder and matched tokens
     */
    def find(command: String): Option[(Registry.Entry, String, List[String])] = {
        val tokens: List[String] = command.split(" ").flatMap{ _.trim match { case "" => None; case x => Some(x) } }.toList

        // Start at the root, so the first token is matched against the root's children and "root"
        // itself never matches.
        var cursor: Option[TreeLoc[Registry.Entry]] = Some(_tree.loc)

        // A miss sets cursor to None, so later tokens never match; nodes is always the longest
        // matched prefix of tokens.
        val nodes = tokens.flatMap { name =>
            cursor match {
                case Some(tmp) => {
                    tmp.findChild(_.rootLabel.name == name) match {
                        case Some(item) => {
                            cursor = Some(item)
                            Some(item)
                        }
                        case _ => {
                            cursor = None
                            None
                        }
                    }
                }
                case _ => None
            }
        }

        // Covers an empty command and a first token with no match.
        if (nodes.size == 0) {
            None
        } else {
            // The trimmed input is split at its first nodes.size - 1 runs of spaces, so the
            // remainder starts at the last matched token and keeps its own spacing: for "net
            // set ip" with "net" and "set" matched, nodes.size is 2 and the remainder is "set ip".
            val remainder = command.trim.split(" +", nodes.size).last
            Some((nodes.last.getLabel, remainder, tokens.take(nodes.size)))
        }
    }

    /**
     * Remove every entry handled by the given actor. An entry that still has
     * children belonging to other handlers stays, as a path node with no handler.
     *
     * @param actor the actor to delete
     */
    def remove(actor: ActorRef): Unit = {
        def prune(tree: Registry.CTree): Option[Registry.CTree] = {
            val kept = tree.subForest.flatMap(prune(_).toStream)
            val handler = tree.rootLabel.handler.filter(_ != actor)
            if (kept.isEmpty && handler.isEmpty && (tree.rootLabel.handler.isDefined || !tree.subForest.isEmpty)) None
            else Some(tree.rootLabel.copy(handler = handler).node(kept:_*))
        }
        _tree = prune(_tree).getOrElse(_tree.rootLabel.leaf)
    }

    /**
     * Add a new command-handler to our registry. This splits the command into
     * tokens, and traverses the registry producing nodes if required, until
     * it's able to insert the final actor. Existing nodes on the path are kept
     * as they are.
     *
     * @param path the command
     * @param actor to handle the command
     * @param description a short description of the command
     */
    def add(path: String, actor: ActorRef, description: String = ""): Unit = {
        val names = Registry.pathToTokens(path)

        var parent = _tree.loc
        for {
            name <- names
        } {
            parent.findChild(_.rootLabel.name == name) match {
                case Some(child) => parent = child
                case _ => {
                    // Every node created here gets the actor and description, including
                    // intermediate ones, so a new prefix path is itself a command. An
                    // already-present path keeps its old handler.
                    val subtree = Registry.Entry(name, handler=Some(actor), desc=description).leaf
                    parent = parent.insertDownLast(subtree)
                }
            }
        }

        // Rebuild the whole tree from the zipper's root, then re-sort so children stay ordered by
        // name after each insert.
        _tree = sort(parent.root.tree)

    }
}
