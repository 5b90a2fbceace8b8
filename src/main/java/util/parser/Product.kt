package util.parser

/** One scraped product; [parent] is the sku of the first product of its variant group. */
data class Product(
    val name: String,
    val category: String,
    var images: String,
    val description: String,
    val price: String,
    val discountPrice: String,
    val sku: String,
    val barcode: String,
    val available: Boolean,
    val specs: MutableMap<String, String>,
    val link: String
) {
    var parent = ""
}
