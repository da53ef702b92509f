/*
 * Compares elements by their MenuItem order, ascending; any non-MenuItem element fails the cast.
 */
package cz.raldaria.eventmobile.adapter.menu

import cz.raldaria.eventmobile.model.realm.MenuItem

class MenuItemOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as MenuItem).order, (o2 as MenuItem).order)
}
