/*
 * Gives each type that mixes this in mutable id and rev strings, both empty at first.
 */
package oblatec.core.db

trait BaseModel {

	var id: String = ""

	var rev: String = ""

}
