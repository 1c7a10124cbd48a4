/*
 * Declares an empty package object for the nested `legacy` package, adding no shared members.
 */
package oblatec.core.db.model.legacy

package object legacy {
}
