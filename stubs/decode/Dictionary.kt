// Stand-in for the Haxe Brotli encoder port: the decoder's static dictionary.
package decode

object Dictionary {
    lateinit var kBrotliDictionary: IntArray
}
