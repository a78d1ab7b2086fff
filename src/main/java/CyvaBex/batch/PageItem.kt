package CyvaBex.batch

/**
 * A filter thumbnail: the filter ordinal (in pageNumber) and its title.
 */
data class PageItem(val pageNumber: Int, val title: String)

/**
 * A page in the arrange list, numbered from 1.
 */
class PageItem2(var pageNumber: Int)
