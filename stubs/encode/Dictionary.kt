// Stand-in for the Haxe Brotli encoder port: the encoder's static dictionary.
package encode

object Dictionary {
    lateinit var kBrotliDictionary: IntArray
}
