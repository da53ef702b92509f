/*
 * Sort options for lists, each overriding an abstract drawable resource id for its icon.
 */
package cz.raldaria.eventmobile.common.enum_

import cz.raldaria.eventmobile.apetitpiknik.R

enum class SortType {
    ALPHABETICALLY {
        override val iconRes = R.drawable.ic_filter_alphabetically
    },
    DISTANCE {
        override val iconRes = R.drawable.ic_filter_distance
    };

    abstract val iconRes: Int
}
