// Stand-in for the Haxe Brotli encoder port: compression parameters.
package encode.encode

class BrotliParams {
    var mode = 0
    var quality = 11
    var lgwin = 22
}
