/*
 * Connects one Telnet TCP connection to a shell actor, turning Terminal output messages into bytes
 * written to the connection and incoming bytes into shell input messages. Output text has each LF
 * widened to CRLF, and cursor moves become escape byte sequences. Incoming bytes are first resent
 * to this actor as ChunkedData and then matched as a whole chunk against known key sequences. On
 * Shell.Init it sends Telnet option bytes and asks the shell manager for a welcome message, which
 * comes back and is printed with a prompt. The actor stops when the connection closes or dies, and
 * postStop closes the connection.
 */
package oblatec.core.cli

import java.net.InetSocketAddress

import akka.actor._
import akka.io.Tcp
import akka.util.{ByteString, ByteStringBuilder}

object TelnetTerminal{

	case class ChunkedData(data:ByteString)

	def props(remote: InetSocketAddress, connection: ActorRef) =
		Props(new TelnetTerminal(remote,connection))
}

class TelnetTerminal(remote: InetSocketAddress, connection: ActorRef) extends Terminal{
	import TelnetTerminal._
	import Terminal._
	import Terminal.Out._
	
	// The watch makes a Terminated message arrive if the connection actor stops, which the last
	// cases in receive handle.
	context watch connection

	val ESC = ByteString(27,91)
	
	val CMD_CURSOR_UP		= ByteString(65)
	val CMD_CURSOR_DOWN		= ByteString(66)
	val CMD_CURSOR_LEFT		= ByteString(68)
	val CMD_CURSOR_RIGHT	= ByteString(67)
	val CMD_CLEARLINE		= ByteString(75)

	val CURSOR_UP		= ESC ++ CMD_CURSOR_UP
	val CURSOR_DOWN  	= ESC ++ CMD_CURSOR_DOWN
	val CURSOR_LEFT    	= ESC ++ CMD_CURSOR_LEFT
	val CURSOR_RIGHT 	= ESC ++ CMD_CURSOR_RIGHT
	
	val F1  			= ByteString(27,91,91,65)
	val F2  			= ByteString(27,91,91,66)
	val F3   			= ByteString(27,91,91,67)
	val F4  			= ByteString(27,91,91,68)
	val F5   			= ByteString(27,91,91,69)
	
	val DEL = ESC ++ ByteString(51,126)
	val HOME = ESC ++ ByteString(49,126)
	val END = ESC ++ ByteString(52,126)
	
	val BACKSPACE 		= ByteString(8)
	val BACKSPACE2 		= ByteString(127)

	val CR_NULL			= ByteString(13,0)
	val CR_LF			= ByteString(13,10)
	
	/**
	 * Reads each pair of hex digits as one byte and skips a leading "0x" pair, so "0x0A" gives 10
	 * and "FF" gives -1. The input must have even length, or the last substring call throws.
	 */
	def hex2Bytes(hex: String): Array[Byte] = {
		(for {
			i <- 0 to hex.length-1 by 2
			if i > 0 || !hex.startsWith("0x")
		} yield hex.substring(i, i+2))
		.map(Integer.parseInt(_, 16).toByte)
		.toArray 
	}
	
	def str2Bytes(string: String):ByteString = ByteString(string)
	
	override def postStop = 
		connection ! Tcp.Close
	
	/**
	 * Input is resent through this actor's own mailbox, so decoding happens when ChunkedData is
	 * handled later.
	 */
	def processInputData(data:ByteString){
		log.debug(s"Got input: $data")
		self ! ChunkedData(data)
	}
	
	/**
	 * For example, "a\nb" becomes "a\r\nb".
	 */
	def lfToCrLf(msg:String) = msg.replaceAll("\n","\r\n")

	val IAC = 0xFF
	val WILL = 0xFB
	val WONT = 0xFC
	
	
	/**
	 * The parent Terminal's handler is tried first, so this partial function only sees messages
	 * the parent does not match.
	 */
	override def receive = super.receive orElse {
		
		case Print(msg) => 
			connection ! Tcp.Write(ByteString(lfToCrLf(msg)))
		
		case Println(msg, promptAtNewline) => 
			if(promptAtNewline) connection ! Tcp.Write(ByteString(lfToCrLf(msg)) ++ CR_LF ++ ByteString(prompt))
			else connection ! Tcp.Write(ByteString(lfToCrLf(msg)) ++ CR_LF)
			
		case oblatec.core.cli.Shell.Init(shellman) =>
			//initialize telnet client!
			// IAC WILL ECHO = 0xFF 0xFB 0x01
			// or IAC WONT ECHO  = 0xFF 0xFC 0x01
			//or IAC WILL/WONT Suppress Go Ahead (SGA)  = 0xFF 0x[FB|FC] 0x03
			// sent here: IAC WONT LINEMODE, IAC WILL ECHO, IAC WILL SGA
			
			val bsb = new ByteStringBuilder()
			bsb ++= hex2Bytes("FFFC22FFFB01FFFB03")
			log.debug(s"INIT! Send byte string ${bsb.result}") 
			connection ! Tcp.Write(bsb.result)
		
			shellman ! ShellManager.GetWelcomeMessage
		
		case ShellManager.WelcomeMessage(msg) =>
			self ! Println(msg,true)			
			
		case NewLine		=> connection ! Tcp.Write(CR_LF)
		case NewLinePrompt	=> connection ! Tcp.Write(CR_LF ++ ByteString(prompt))
		// The count is written as decimal digits between ESC and the command byte, so
		// CursorLeft(3) sends ESC, "3", then CMD_CURSOR_LEFT.
		case CursorLeft(x) 	=> connection ! Tcp.Write((ESC ++ ByteString(x.toString) ++ CMD_CURSOR_LEFT))
		case CursorRight(x)	=> connection ! Tcp.Write((ESC ++ ByteString(x.toString) ++ CMD_CURSOR_RIGHT))
		case CursorUp 		=> connection ! Tcp.Write((ESC ++ CMD_CURSOR_UP))
		case CursorDown 	=> connection ! Tcp.Write((ESC ++ CMD_CURSOR_DOWN))
		case BackSpace		=> connection ! Tcp.Write(BACKSPACE)
		case ClearLine		=> connection ! Tcp.Write(ESC ++ CMD_CLEARLINE)
		
		//Received Data from TCP connection
		case Tcp.Received(data) => processInputData(data)
		case ChunkedData(data) => 
			data(0) match{
				// IAC (0xFF) read as a signed byte
				case -1	=> log.debug("IAC detected - ignore chunk!")
				case _ =>
					// A chunk matches a key only if it is exactly that byte sequence. A chunk
					// holding "ab", or two keys at once, falls through to In.Input as UTF-8 text.
					data match{
						case CR_LF 		 	=> shell ! In.NewLine
						case CR_NULL		=> shell ! In.NewLine
						case BACKSPACE 		=> shell ! In.BackSpace
						case BACKSPACE2 	=> shell ! In.BackSpace
						case CURSOR_LEFT 	=> shell ! In.CursorLeft
						case CURSOR_RIGHT 	=> shell ! In.CursorRight
						case CURSOR_UP 		=> shell ! In.CursorUp
						case CURSOR_DOWN 	=> shell ! In.CursorDown
						case F1				=> shell ! In.F1
						case F2				=> shell ! In.F2
						case F3				=> shell ! In.F3
						case F4				=> shell ! In.F4
						case F5				=> shell ! In.F5
						case DEL			=> shell ! In.Del
						case HOME			=> shell ! In.Home
						case END			=> shell ! In.End
						case buffer 			=> shell ! In.Input(buffer.utf8String)
					}
			}
		case _: Tcp.ConnectionClosed =>
			// connection closed, kill myself
			log.debug("Stopping, because connection for remote address {} closed", remote)
			context.stop(self)
			
		case Tcp.CommandFailed(cmd) =>
			log.error("Command Failed - resume write!!: " + cmd)
			// After ResumeWriting, Akka sends WritingResumed once the connection accepts writes
			// again.
			sender ! Tcp.ResumeWriting
			
		case Tcp.WritingResumed =>
			log.debug("Writing resumed!!!")
			
		case Terminated(_) =>
			// a watched actor died, so let's kill ourself
			log.debug("Connection died, kill terminal")
			context.stop(self)

		// everything else is ignored
		case _ =>
	}
}
