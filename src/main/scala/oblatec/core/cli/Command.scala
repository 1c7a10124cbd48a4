package oblatec.core.cli

/**
 * A command is identified by its name alone: equality and hashing come only from name, so two
 * commands with the same name are equal and collapse to one entry in a set or map key. The name is
 * not checked, so an empty or null string is accepted as is. The field is immutable; use copy to
 * get a renamed command rather than changing this one.
 */
case class Command(name: String) {

}

// commands (scaladoc like format for commands?)
// type - what command type
// dependencies - what other commands does this command depend on - would it be easier to just list what variables this command depends on? ... need to draw out an example of make/checkpoint process
// cache/history - can refer to last execution result / replayable - can have the chance to re-execute previous commands in history, automatically keeping dependent commands up-to-date
// state - does this command have a mutable, or immutable state, or no state (should be able to determine this from the command type in most cases - e.g. library vs process vs plan etc.)

// using the command line – the output from a command can be used as the input to another one. Is there an equivalent of this? + (what are the problems with this) it is not type safe (between different processes - between different invocations of a process with different parameters) - how could it be made type safer? e.g. if multiple times the same output is used as the next input... if a command is about to be replaced by another command (how similar are these?)

// what is the pure stream (non-side-effecting) version of the command?
// for every command, can there be a pure version of that command? e.g. "ps" could be the current process list, or could be an observable stream of changing processes... or "mount" - a list of mounts, or observable changes in mounts? routines (in home automation) - conscious commands... with variables as inputs...

// how to produce an executable from a command? (e.g. a snapshot of the current state) ... this then goes into the fridge to be used again later

// what about using the shell to determine what command to run next, and then building up a bash script with these commands, parameterising the ones that are variable, then refactoring this into a new command/process?
// is it possible that we can mostly stay within the shell, and just enhance it with additional commands to build and compose processes together? (i.e. the shell is a repl for creating processes in?)
// what are these additional commands? e.g. data (transform) databases, and let the data drive the process
// we use the console (stdout) to drive and construct the next process - to be an active participant in the output (e.g. with auto complete based on the schema of the output?)
// the shell becomes more like a spreadsheet?
// commands become functions...?
// we can start out in the shell, but then break free and use some voice commands - between the shell and home automation? so we still have the audit log and the flexibility of the shell? (so home automation voice commands form part of the shell?)
// the shell is a way of executing a process (a process that creates the next process)... so voiced commands are a way of executing a process?
// How is it any better than what we already have?
// Spreadsheets, databases, notebooks - these are all sort of shells, in that they build up a history of how something was achieved, and allow you to reproduce it.
// instead of build up a command history so that you can create a new process from it - why not just start from that new process?
// things like spreadsheets - are a series of small little REPLs...
// rather than "command history" - a *documented* and *audited* "process history" (including a trial run)
// A command is quite lightweight. What is a more heavyweight version of a command? What is a more heavyweight version of a process?
// can processes be combined? and pulled apart? Is there some way of doing this at the level of the console / shell / operating system?
// would we want "linux system calls" as part of this?
// microservices, REST apis, FRP?
// How are commands executed? How do they *receive* or *pipe* streams of data to/from each other? (concurrently - at runtime?)
// From CRUD to event sourcing... what would this be in this case?
// what events lead up to the output from commands? e.g. the code that is written, right the way back to the git commits - and the commits could form an argument - p->q. x->y, therefore p&x->q&y
// or, this is a bug fix, this is a minor change, this is a major change etc.
// for every terminal output, there could be a graphical output/representation
// for every shell, there could be an augmented / graphical version of that shell
// what is the clipboard in a terminal? (and how does this relate to the clipboard in a GUI?) - the clipboard could be a list of previously run commands?
// the memory in a calculator
// how do we bookmark a command?
// how can we run code from the shell? (and debug it etc.), and also visualise it?
// what would a graphical representation of a command look like?
// the bridge between unstructured and structured data is defining just enough up-front structure and schema so that the rest can be inferred?
// as per the golden rule of usability: every action should have an equal and opposite reaction
// a good UX enables you to *navigate* (not just search for) the *possibility space* (and thus discover)
// reversible computation, composable funcitons, bidirectional programming...
// allow non programmers to do this? (or, allow the programmer to do something more fun/productive?)
// what if you could inspect the space of possible programs (at a specified level of detail) and the relationships between them
// how does this differ from or relate to hoogle? so you can find a library etc. of relevance? or how does it relate to a spreadsheet - where the columns are the levels of detail, and the rows are variations in the state?
// how does a shell relate to a spreadsheet?
// maybe turn this into a web application - (it's a web page) a shell with input and output... (pipes the output (json) from the previous command into your rhino js/underscore.js commandline)
