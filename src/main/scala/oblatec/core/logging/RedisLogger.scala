/*
 * Acts as an Akka event-bus logger: after acknowledging initialization, it formats each error,
 * warning, info or debug event as "[date]: LEVEL - message" and publishes it to one Redis channel,
 * also printing all levels but errors to stdout.
 */
package oblatec.core.logging

import akka.actor.Actor
import akka.event.Logging.{Info, Warning, Error, Debug, InitializeLogger, LoggerInitialized}
import redis.RedisClient
import java.util.Date

class RedisLogger extends Actor {
  /**
   * RedisClient() takes this implicit actor system, so it must be defined before the client.
   */
  implicit val _system = context.system
  val redis = RedisClient()
  val redisChannel = "log:main"

  override def receive: Receive = {
    // Akka treats the actor as a registered logger only after this reply.
    case InitializeLogger(_)                               => sender() ! LoggerInitialized
    case error: Error                               =>
      // Errors go only to Redis; event timestamps are epoch milliseconds, which Date accepts
      // directly.
      redis.publish(redisChannel, "[" + new Date(error.timestamp).toString + "]: ERROR  - " + error.message )
    case warning: Warning                           =>
      // Handle Warning Message
      println("[" + new Date(warning.timestamp).toString + "]: WARNING  - " + warning.message )
      redis.publish(redisChannel, "[" + new Date(warning.timestamp).toString + "]: WARNING  - " + warning.message )
    case info: Info                                 =>
      // Handle Info Message
      println("[" + new Date(info.timestamp).toString + "]: INFO  - " + info.message )
      redis.publish(redisChannel, "[" + new Date(info.timestamp).toString + "]: INFO  - " + info.message )
    case debug: Debug                               =>
      // Handle Debug Message
      println("[" + new Date(debug.timestamp).toString + "]: DEBUG  - " + debug.message )
      redis.publish(redisChannel, "[" + new Date(debug.timestamp).toString + "]: DEBUG  - " + debug.message )
  }
}
