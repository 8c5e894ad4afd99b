// Stand-in for the Haxe Brotli encoder port: one static dictionary lookup entry.
package encode.static_dict_lut

class DictWord(val len: Int, val transform: Int, val idx: Int)
