/*
 * Writes products either as spreadsheet rows or as YML offers. splitFilesBy first maps a base name
 * to one or more named parts, and each part becomes its own file. The split, the skipped columns
 * and the offer id are set on an instance beforehand. defaultSplitFiles reads splitCount and
 * splitParts each time it runs, so those setters take effect even after the lambda exists. A count
 * split applies only when the products exceed the count; failing that, a parts split runs if one
 * is set, and otherwise one file is written under the base name.
 */
package util.parser

import java.io.File
import javax.xml.stream.XMLOutputFactory
import util.Util

/** Writes products to .xlsx sheets or YML .xml catalogs, split into files by [splitFilesBy]. */
class Writer {
    /**
     * Column names left out of xlsx rows, spec keys included; writeXml does not read it.
     */
    private var skipped = emptySet<String>()
    private var splitCount = 0
    private var splitParts = 0
    /**
     * An empty id makes writeXml number the offers 1, 2, … within each file.
     */
    private var offerID: (Product) -> String = { "" }

    val defaultSplitFiles: (String, Collection<Product>) -> Map<String, Collection<Product>> = { name, products ->
        val list = products.toList()
        when {
            // 250 products with count 100 give name-1 and name-2 with 100 each and name-3 with 50;
            // 80 products with count 100 fall through to the next case.
            splitCount > 0 && list.size > splitCount ->
                list.chunked(splitCount).withIndex().associate { (i, part) -> "$name-${i + 1}" to part }
            // Integer bounds spread the remainder: 10 products in 3 parts give 0–3, 3–6 and 6–10,
            // that is 3, 3 and 4; with fewer products than parts, some files come out empty.
            splitParts > 0 -> (0 until splitParts).associate { i ->
                "$name-${i + 1}" to list.subList(i * list.size / splitParts, (i + 1) * list.size / splitParts)
            }
            else -> mapOf(name to list)
        }
    }

    /**
     * Replacing it drops the count and parts settings, which only the default reads.
     */
    var splitFilesBy = defaultSplitFiles

    fun splitFilesBy(split: (String, Collection<Product>) -> Map<String, Collection<Product>>) {
        splitFilesBy = split
    }

    fun splitFilesByCount(count: Int) {
        splitCount = count
    }

    /**
     * Returns the writer so calls can chain, unlike the other setters.
     */
    fun splitFilesIntoParts(parts: Int): Writer {
        splitParts = parts
        return this
    }

    fun skipColumns(names: Array<String>) {
        skipped = names.toSet()
    }

    fun offerID(id: (Product) -> String) {
        offerID = id
    }

    fun writeXlsx(fileName: String, products: Collection<Product>) = writeXlsx(products, fileName)

    fun writeXlsx(products: Collection<Product>, fileName: String = "products") {
        // The suffix is stripped first, so a part is named "out-1.xlsx" and not "out.xlsx-1.xlsx".
        splitFilesBy(fileName.removeSuffix(".xlsx"), products).forEach { (name, part) ->
            Util.writeRowsXlsx(part.map(::row), "$name.xlsx")
        }
    }

    /**
     * linkedMapOf fixes the column order and spec keys follow; a spec key equal to a fixed column
     * such as "price" replaces that value in its place. "main image" is the text before the first
     * ';', or all of images when there is none.
     */
    private fun row(p: Product): Map<String, String> = (linkedMapOf(
        "name" to p.name,
        "category" to p.category,
        "images" to p.images,
        "main image" to p.images.substringBefore(';'),
        "description" to p.description,
        "price" to p.price,
        "discountPrice" to p.discountPrice,
        "sku" to p.sku,
        "barcode" to p.barcode,
        "available" to p.available.toString(),
        "parent" to p.parent,
        "link" to p.link
    ) + p.specs).filterKeys { it !in skipped }

    fun writeXml(products: Collection<Product>, fileName: String) = writeXml(fileName, products)

    /** A YML catalog; spec keys named in [tags] become elements of their own, [mkdirs] creates the file's folders. */
    fun writeXml(fileName: String, products: Collection<Product>, tags: Array<String> = emptyArray(), mkdirs: Boolean = false) {
        splitFilesBy(fileName.removeSuffix(".xml"), products).forEach { (name, part) ->
            val file = File("$name.xml")
            // absoluteFile gives a non-null parentFile even for a bare name.
            if (mkdirs) file.absoluteFile.parentFile.mkdirs()
            file.outputStream().use { out ->
                val xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8")
                // Attributes are written right after writeStartElement and before any text, since
                // StAX accepts attributes only on an open start tag.
                fun element(tag: String, text: String, vararg attributes: Pair<String, String>) {
                    xml.writeStartElement(tag)
                    attributes.forEach { (k, v) -> xml.writeAttribute(k, v) }
                    xml.writeCharacters(text)
                    xml.writeEndElement()
                }
                // Category ids are 1-based positions in this part's distinct categories, so one
                // category can get different ids in different split files.
                val categories = part.map { it.category }.distinct()
                xml.writeStartDocument("UTF-8", "1.0")
                xml.writeStartElement("yml_catalog")
                xml.writeStartElement("shop")
                xml.writeStartElement("categories")
                categories.forEachIndexed { i, c -> element("category", c, "id" to "${i + 1}") }
                xml.writeEndElement()
                xml.writeStartElement("offers")
                part.forEachIndexed { i, p ->
                    xml.writeStartElement("offer")
                    xml.writeAttribute("id", offerID(p).ifEmpty { "${i + 1}" })
                    xml.writeAttribute("available", p.available.toString())
                    // Only products with a parent, as addParent sets for groups, get a group_id.
                    if (p.parent.isNotEmpty()) xml.writeAttribute("group_id", p.parent)
                    element("name", p.name)
                    element("categoryId", "${categories.indexOf(p.category) + 1}")
                    // Price 1400 with discount 1250 writes price 1250 and oldprice 1400; an equal
                    // or empty discount writes no oldprice.
                    element("price", p.discountPrice.ifEmpty { p.price })
                    if (p.discountPrice.isNotEmpty() && p.discountPrice != p.price) element("oldprice", p.price)
                    // Empty pieces, such as those from a trailing ';', give no picture.
                    p.images.split(';').filter { it.isNotBlank() }.forEach { element("picture", it) }
                    element("vendorCode", p.sku)
                    element("description", p.description)
                    element("url", p.link)
                    // A key listed in tags becomes the element name and so has to be a valid XML
                    // name; all other specs go out as param with the key as its name.
                    p.specs.forEach { (k, v) -> if (k in tags) element(k, v) else element("param", v, "name" to k) }
                    xml.writeEndElement()
                }
                // writeEndDocument closes every element still open: offers, shop and yml_catalog.
                xml.writeEndDocument()
                // Closing the XML writer does not close the file stream; the enclosing use does
                // that.
                xml.close()
            }
        }
    }

    companion object {
        /**
         * Each call makes a fresh Writer, so no split, skip or id settings apply.
         */
        fun writeXlsx(products: Collection<Product>, fileName: String) = Writer().writeXlsx(products, fileName)

        fun writeXlsx(fileName: String, products: Collection<Product>) = Writer().writeXlsx(products, fileName)
    }
}
