/*
 * Scrapes product data from the dormelor.com.ua storefront into an xlsx sheet. main reads search
 * terms, looks each one up in the site search, writes terms with no hits to a text file, then
 * turns every found link into a Product through single and a Collector. links crawls fixed
 * category listings into a URL file. collectProduct posts the add-to-cart form once per variant
 * input so that each variation gets its own link and id.
 */
package dormelor

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.nio.file.Files
import org.jsoup.Connection
import util.Util
import util.Util.addParent
import util.Util.connect
import util.Util.contains
import util.Util.get
import util.Util.href
import util.Util.htmlFirst
import util.Util.src
import util.Util.textFirst
import util.Util.valueFirst
import util.Util.xhr
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object DormelorNetUa {
    @JvmStatic
    fun main(args: Array<String>) {
        // Blank lines are dropped and duplicates removed, so each term is searched once and
        // becomes one unique map key.
        val brands = Util.filterNotBlank(Util.readLines("cb")).distinct()
        val byBrand = brands.associateWith {
            val url = "https://dormelor.com.ua/uk/product-search?search_api_fulltext=" + it
            // href resolves each product anchor against the site root, so the value is a list of
            // absolute product URLs and may be empty.
            Util.gget(url).select("div.field-details > a").href("https://dormelor.com.ua/")
        }

        // Terms whose search returned no product links at all.
        val notFound = byBrand.filterValues(Collection<*>::isEmpty).keys
        Util.writeFile(notFound, "not-found-dormelor.txt")

        // Each entry pairs a search term with its links, and the term becomes the id of every
        // Product built from them; a term with three hits yields three Products sharing one id.
        val collector = Collector { (sku, items): Map.Entry<String, List<String>> ->
            items.map { link ->
                single(link, sku)
            }
        }

        Writer.writeXlsx(collector.collectProductsAsync(byBrand.entries), "dormelor.xlsx")
    }

    private fun links() {
        val urls = listOf(
            "https://dormelor.com.ua/uk/category/vizochky",
            "https://dormelor.com.ua/uk/category/beltavex",
            "https://dormelor.com.ua/uk/category/interyer",
            "https://dormelor.com.ua/uk/category/aksesuary-dlya-vizochkiv",
            "https://dormelor.com.ua/uk/category/aksesuary-dlya-avtokrisel",
            "https://dormelor.com.ua/uk/category/ryukzaky-ta-perenosky"
        ).map {
            val res = LinkedHashSet<String>()
            Util.print(it)
            // Page 1 is the bare URL and page 2 onward adds "?page=N", up to 300; the loop stops
            // at the first page without product anchors, and the LinkedHashSet keeps first-seen
            // order while merging repeats.
            for (i in 1..300) {
                Util.print(i)
                val document = Util.getCached(it + (if (i == 1) "" else "?page=$i"))
                if (!document.contains("div.field-details > a")) break
                res.addAll(document.select("div.field-details > a").href("https://dormelor.com.ua/"))
            }
            res
        }.flatten().distinct()
        Files.write(Util.toPath("dormelor.txt"), urls)
    }

    /**
     * Builds a Product that is always marked unavailable, with images joined by ";" and size,
     * weight, short description and legend text in the attribute map.
     */
    fun single(link: String, id: String): Product {
        val d = Util.getCached(link)
        val title = d.textFirst("div.field-title")
        val images = d.select("div#block-dormelor-theme-content div.product-image > img")
            .src("https://dormelor.com.ua").joinToString(";")

        val desc = d.htmlFirst("div.field-product-characteristic", "")
        val price = d.textFirst("div.field--name-price > div.field__item")

        return Product(
            title, "", images, desc, price, "", id, "", available = false,
            mutableMapOf(
                "Вага" to d.textFirst("div.field-product-weight div.field__item", ""),
                "Довжина" to d.textFirst("div.field--name-field-length", ""),
                "Ширина" to d.textFirst("div.field--name-field-width", ""),
                "Висота" to d.textFirst("div.field--name-field-height", ""),
                "SHORT-description" to d.htmlFirst("div.field-short-description"),
                "MOD" to d.textFirst("span.fieldset-legend", "")
            ), link
        )
    }

    private fun collectProduct(link: String): Collection<Product> {
        // need to parse every variation
        // options are loaded with ajax request
        val d = Util.getCached(link)
        // The `!!` throws if the page has no add-to-cart form.
        val form = d.selectFirst("div[id^=\"commerce-product-add-to-cart-form\"] > form")!!
        // One AJAX request is sent per input inside a form item, posting that input's name and
        // value as the triggering element.
        val variants = form.select(":root div.form-item > input").map {
            val url = "https://dormelor.com.ua" + form.get("action") + "?ajax_form=1&_wrapper_format=drupal_ajax"
            val xhr = url.connect().method(Connection.Method.POST).ignoreContentType(true)
                .data(it.get("name"), it.get("value"))
                .data("form_build_id", form.valueFirst(":root input[name=\"form_build_id\"]"))
                .data("form_id", form.valueFirst(":root input[name=\"form_id\"]"))
                .data("_triggering_element_name", it.get("name"))
                .data("_drupal_ajax", "1")
                .data("ajax_page_state[theme]", "dormelor_theme")
                .data("ajax_page_state[theme_token]", "")
                .data("ajax_page_state[libraries]", "blazy/blazy,blazy/classlist,blazy/load,blazy/polyfill,blazy/promise,blazy/raf,blazy/webp,classy/base,classy/messages,classy/node,clientside_validation_jquery/cv.jquery.ckeditor,clientside_validation_jquery/cv.jquery.ife,clientside_validation_jquery/cv.jquery.validate,commerce_cart/cart_block,commerce_product/rendered-attributes,commerce_product/update_product_url,core/internal.jquery.form,core/jquery.form,core/normalize,core/picturefill,dormelor_theme/base,dormelor_theme/blog-block,dormelor_theme/jquery-zoom,dormelor_theme/load-more-text,dormelor_theme/paragraph-text,dormelor_theme/product-card,dormelor_theme/view-blog,media/oembed.formatter,paragraphs/drupal.paragraphs.unpublished,system/base,thunder_media/gallery,vid_url/update-product-url,views/views.module,webform/webform.dialog")
                .xhr()
            val json = xhr.execute().body()
            // The response is a JSON array of Drupal AJAX commands; `first` throws if none has the
            // command "vidUrl".
            val commands = Gson().fromJson<List<Map<*, *>>>(json, object : TypeToken<List<Map<*, *>>>() {}.type)
            val first = commands.first { command -> command["command"] == "vidUrl" }
            // For productId 12 and variationId 34 this gives link + "?v=34&12=34", and the id
            // below becomes "12_34".
            val variantLink = link + "?v=" + first["variationId"] + "&" + first["productId"] + "=" + first["variationId"]
            variantLink to "${first["productId"]!!}_${first["variationId"]}"
        }
        Util.print(variants)
        return variants.map {
            single(it.first, it.second)
        }.addParent()
    }
}
