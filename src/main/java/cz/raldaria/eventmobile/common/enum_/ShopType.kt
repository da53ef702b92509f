/*
 * Shop kinds with their string types; isEqual compares case-sensitively against that string.
 */
package cz.raldaria.eventmobile.common.enum_

enum class ShopType(val type: String) {
    ESHOP("eshop"),
    SHOP("branchoffice"),
    SHOPPING_CENTRE("shoppingcentre");

    fun isEqual(type: String): Boolean = this.type == type
}
