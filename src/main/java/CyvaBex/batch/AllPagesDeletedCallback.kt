/*
 * Single callback telling an implementer that every page has been deleted.
 */
package CyvaBex.batch

interface AllPagesDeletedCallback {
    fun onAllPagesDeleted()
}
