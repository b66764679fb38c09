/*
 * Orders files newest first by last-modified time, and equal times compare as equal.
 */
package cyveto.app

import java.io.File
import java.util.Comparator

class LastModifiedDescendingComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(b.lastModified(), a.lastModified())
    }
}
