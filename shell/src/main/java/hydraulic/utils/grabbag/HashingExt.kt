package hydraulic.utils.grabbag

/** Extension form of [xxhash64]. */
fun ByteArray.xxhash64(): Long = xxhash64(this)
