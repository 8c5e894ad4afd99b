// Stand-in for the Haxe Brotli encoder port: static dictionary lookup tables.
package encode

import encode.static_dict_lut.DictWord
import haxe.root.Array

object Static_dict_lut {
    val kStaticDictionaryBuckets = Array<Int>()
    val kStaticDictionaryWords = Array<DictWord>()
}
