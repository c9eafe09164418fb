/*
 * Predefined event categories. Each entry carries the lowercase snake_case string that goes into
 * Event.category.
 */
package co.ab180.airbridge.event

/**
 * Predefined event categories, each with the category string that is sent.
 */
enum class StandardEventCategory(val category: String) {
    ADD_TO_CART("add_to_cart"),
    ORDER_COMPLETED("order_completed"),
    SIGN_IN("sign_in"),
    SIGN_OUT("sign_out"),
    SIGN_UP("sign_up"),
    HOME_VIEW("home_view"),
    PRODUCT_DETAILS_VIEW("product_details_view"),
    PRODUCT_LIST_VIEW("product_list_view"),
    SEARCH_RESULT_VIEW("search_result_view"),
}
