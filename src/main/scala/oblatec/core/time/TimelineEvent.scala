/*
 * Marks events that carry a DateTime placing them on a timeline.
 */
package oblatec.core.time

import com.github.nscala_time.time.Imports.DateTime

trait TimelineEvent {
  val time: DateTime
}
