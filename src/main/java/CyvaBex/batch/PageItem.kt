package CyvaBex.batch

/**
 * A filter thumbnail: the filter ordinal and its title.
 */
data class FilterItem(val filter: Int, val title: String)

/**
 * A page in the arrange list, numbered from 1.
 */
class PageItem(var pageNumber: Int)
