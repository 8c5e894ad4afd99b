// Stand-in for the Haxe Brotli encoder port: hash table on the 4-byte prefixes of dictionary words.
package encode

import haxe.root.Array

object Dictionary_hash {
    val kStaticDictionaryHash = Array<Int>()
}
